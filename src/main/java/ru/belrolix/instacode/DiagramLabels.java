/*
 * Turns a label type and a row reference such as "B.3" into display text for a diagram. It reads
 * from string maps describing each axis scheme and the card, plus a semicolon-joined cut string.
 * Lists inside scheme fields are semicolon-separated and addressed by position. The helpers return
 * an empty string or a default instead of throwing, so resolve yields "" whenever a lookup misses;
 * color maps colour text to ARGB ints.
 */
package ru.belrolix.instacode;

import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DiagramLabels {

    /**
     * A missing key reads as an empty string, so callers never handle null.
     */
    static String str(Map<String, String> m, String k) {
        String v = m.get(k); return v == null ? "" : v;
    }

    /**
     * Any parse failure, including null input, returns the default.
     */
    static int number(String s, int dflt) {
        try { return Integer.parseInt(s); } catch (Exception e) { return dflt; }
    }

    static String[] values(String v) {
        // Limit -1 keeps trailing empty entries, so "1;2;" has three positions, while an empty
        // field has none rather than one empty entry.
        return v.isEmpty() ? new String[0] : v.split(";", -1);
    }

    static String at(String v, int i) {
        String[] a = values(v);
        // An out-of-range index, including -1 from a failed lookup, gives "".
        return i >= 0 && i < a.length ? a[i] : "";
    }

    /**
     * Returns the first position of sym in the list held in field f, or -1 when absent.
     */
    static int index(Map<String, String> s, String f, String sym) {
        String[] a = values(str(s, f));
        for (int i = 0; i < a.length; i++)
            if (a[i].equals(sym)) return i;
        return -1;
    }

    /**
     * A non-numeric operand, including "", gives "", so a failed inner call also empties any outer
     * subtract.
     */
    static String subtract(String a, String b, boolean abs) {
        try {
            double v = Double.parseDouble(a) - Double.parseDouble(b);
            return decimal(abs ? Math.abs(v) : v);
        } catch (Exception e) { return ""; }
    }

    static String decimal(double v) {
        // Whole values print without a fraction, others with two decimals and a dot: 3.0 gives
        // "3", 2.5 gives "2.50".
        return v == Math.rint(v) ? String.valueOf((long) v)
            : String.format(Locale.ROOT, "%.2f", v);
    }

    static String resolve(String type, String row, List<Map<String, String>> schemes,
            Map<String, String> card, String cuts, int isn) {
        if (row == null) row = "";
        // These types need no scheme, so they return before the row is parsed.
        if (type.equals("Text") || type.equals("TextAsMM")) return row;
        if (type.equals("ISN")) return isn > 0 ? String.valueOf(isn) : "";
        if (type.equals("Card")) return str(card, "ICCardNumber");

        String[] p = row.split("\\.", -1);
        String side = p.length == 0 || p[0].isEmpty() ? "A" : p[0];
        // The side letter maps to an axis number, "A" to 1 and "B" to 2, and the first scheme
        // whose AxisNo matches is used.
        int wanted = side.charAt(0) - 'A' + 1, schemeIndex = -1;
        Map<String, String> scheme = null;
        for (int i = 0; i < schemes.size(); i++)
            if (number(str(schemes.get(i), "AxisNo"), 0) == wanted) {
                scheme = schemes.get(i);
                schemeIndex = i;
                break;
            }
        if (scheme == null) return "";

        String sym = p.length > 1 ? p[1] : "1";
        int space = index(scheme, "SpaceSymbols", sym), depth = index(scheme, "Symbols", sym);
        // With no SpaceSymbols list, the symbol is read as a 1-based position: "B.3" uses space
        // index 2.
        if (space < 0 && str(scheme, "SpaceSymbols").isEmpty()) space = number(sym, 0) - 1;
        switch (type) {
            case "Space": return at(str(scheme, "Spaces"), space);
            case "SpaceCode": return at(str(scheme, "SpaceSymbols"), space);
            case "Depth": return at(str(scheme, "Depths"), depth);
            case "DepthCode": return depth >= 0 ? sym : "";
            case "SymetricDepth":
                String mm = at(str(scheme, "Depths"), depth);
                // Computes twice the depth minus BladeWidth: depth 5 and width 8 give 5 - 3 = 2.
                return subtract(mm, subtract(str(scheme, "BladeWidth"), mm, false), false);
            case "FlatWidth": return at(str(scheme, "Flats"), space);
            case "BladeWidth": return str(scheme, "BladeWidth");
            case "FixedDepth": return at(str(scheme, "FixedDepths"), space);
            case "Rotation":
            case "RotationAsMM": return at(str(scheme, "Rotations"), depth);
            case "CutterAngle": return at(str(scheme, "CutAngles"), space);
            case "SpaceDelta":
                // A third row part names the second space; without it, at returns "" and subtract
                // yields "".
                int other = p.length > 2 ? index(scheme, "SpaceSymbols", p[2]) : -1;
                return subtract(at(str(scheme, "Spaces"), space),
                    at(str(scheme, "Spaces"), other), true);
            case "StemDiameter": return str(scheme, "StemDiameter");
            case "StemRadius":
                try { return decimal(Double.parseDouble(str(scheme, "StemDiameter")) / 2); }
                catch (Exception e) { return ""; }
            case "StemOffset": return str(scheme, "StemOffset");
            case "CNCCutDepth": return str(scheme, "CutDepth");
            case "AxisOrigin": return at(str(scheme, "AxisOrigin"), number(sym, 1) - 1);
            case "SideAndNumber": return UiTranslations.t("Сторона ") + side;
            case "AxisAndNumber": return UiTranslations.t("Ось ") + side;
            case "CutValue":
                String[] all = cuts == null ? new String[0] : cuts.split(";", -1);
                // cuts holds one entry per scheme, matched by the scheme's position in the list.
                if (schemeIndex >= all.length || space < 0) return "";
                // KeyType 18 with an entry twice NoOfCuts long takes two characters per cut:
                // NoOfCuts 6, entry "010203040506" and space 2 give start 4 and "03".
                int step = number(str(card, "KeyType"), 0) == 18
                        && all[schemeIndex].length() == number(
                                str(scheme, "NoOfCuts"), 0) * 2 ? 2 : 1,
                        start = space * step;
                return start + step <= all[schemeIndex].length()
                    ? all[schemeIndex].substring(start, start + step) : "";
            default: return "";
        }
    }

    static int color(String v) {
        // "$" hex values hold the bytes in BGR order; swap to ARGB
        if (v.startsWith("$")) try {
            // "$0000FF" parses to 0xFF and becomes 0xffff0000; a parse failure falls through to
            // the named colours.
            int r = (int) Long.parseLong(v.substring(1), 16);
            return 0xff000000 | (r & 255) << 16 | r & 0xff00 | (r >> 16) & 255;
        } catch (Exception ignored) { }
        switch (v) {
            case "clRed": return 0xffff0000;
            case "clGreen": return 0xff008000;
            case "clNavy": return 0xff000080;
            case "clMaroon": return 0xff800000;
            case "clPurple": return 0xff800080;
            case "clGray": return 0xff808080;
            // Unknown names become opaque black.
            default: return 0xff000000;
        }
    }
}
