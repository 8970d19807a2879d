/*
 * Reads key profile axes from reference rows and checks, reads and edits the pattern strings built
 * on them. A pattern holds one run of depth symbols per axis, with runs joined by ';', and '?'
 * marks an unknown position. Each Axis checks at construction whether it can be measured and
 * stores the first failing reason. Its helpers then turn a cut's spacing into a relative position,
 * turn measured depths into symbols, and step symbols up or down the depth scale. Grid maps a
 * rectangle's unit coordinates to picture points and back.
 */
package ru.belrolix.instacode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PhotoProfile {
    static final String SERIES = "photoSeries";
    static final String PATTERN = "photoPattern";
    static final int REQUEST = 480;

    /**
     * Axis order follows the row order, and pattern runs are matched to axes by that index.
     */
    final List<Axis> axes = new ArrayList<>();

    PhotoProfile(List<Map<String, String>> rows) {
        for (Map<String, String> row : rows) axes.add(new Axis(row));
    }

    boolean valid(String value) {
        if (value == null) return false;
        // The -1 limit keeps empty trailing runs, so a pattern with a spare ';' has too many parts
        // and fails.
        String[] parts = value.split(";", -1);
        if (parts.length != axes.size()) return false;
        for (int i = 0; i < parts.length; i++) {
            Axis axis = axes.get(i);
            if (parts[i].length() != axis.count) return false;
            for (char symbol : parts[i].toCharArray()) {
                // '?' is accepted on any axis; any other character must name a depth on an axis
                // that is supported.
                if (symbol != '?' && (!axis.supported() || !Float.isFinite(axis.depth(symbol)))) return false;
            }
        }
        return true;
    }

    static float number(String value) {
        // Any parse failure, including a null value, gives NaN, which the checks below treat as
        // invalid.
        try { return Float.parseFloat(value); } catch (Exception ignore) { return Float.NaN; }
    }

    static String unknown(int positions) {
        // Length is clamped to 0..32, matching the largest cut count an axis accepts.
        char[] value = new char[Math.max(0, Math.min(32, positions))];
        Arrays.fill(value, '?');
        return new String(value);
    }

    static int known(String pattern) {
        int result = 0;
        for (char value : pattern.toCharArray()) if (value != '?' && value != ';') result++;
        return result;
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator, so 1250 gives "12.50".
     */
    static String mm(float value) { return String.format(Locale.ROOT, "%.2f", value / 100f); }

    /**
     * One profile axis: cut positions, the depth scale and, if the axis
     * cannot be read from a photo, the reason in {@code unavailable}.
     */
    static final class Axis {
        final int count, type;
        final float width;
        final float[] spaces, depths;
        final String[] symbols;
        String unavailable = "";

        Axis(Map<String, String> row) {
            count = ReferenceDb.num(row, "NoOfCuts"); type = ReferenceDb.num(row, "KeyType");
            width = number(row.get("BladeWidth"));
            // The array is sized from the clamped count before count is checked, so a bad count
            // never throws here.
            spaces = new float[Math.max(0, Math.min(32, count))];
            for (int i = 0; i < spaces.length; i++)
                spaces[i] = number(DiagramLabels.at(ReferenceDb.str(row, "Spaces"), i));
            // Trailing separators are dropped first, so "1;2;3;;" yields three symbols; each depth
            // is paired with the symbol at the same index.
            String symbolValue = ReferenceDb.str(row, "Symbols").replaceAll(";+$", "");
            symbols = symbolValue.isEmpty() ? new String[0] : symbolValue.split(";", -1);
            depths = new float[symbols.length];
            for (int i = 0; i < depths.length; i++)
                depths[i] = number(DiagramLabels.at(ReferenceDb.str(row, "Depths"), i));
            // Each later check overwrites unavailable, so when several checks fail the last one's
            // message is kept.
            if (count < 2 || count > 32 || !(width > 0) || !Float.isFinite(width))
                unavailable = UiTranslations.t("В профиле недостаточно размеров для сетки.");
            else if (type != 1 && type != 2 && type != 3 && type != 4 && type != 5 && type != 9)
                unavailable = UiTranslations.t("Бета поддерживает плоские краевые ключи и дорожки. Объёмные и угловые глубины по одному фото не измеряются.");
            else {
                // Spacings must be finite, never repeat a neighbour, and keep the direction of the
                // first step; this keeps fraction's divisor non-zero.
                for (int i = 0; i < count; i++) if (!Float.isFinite(spaces[i]) || i > 0 && spaces[i] == spaces[i - 1] || i > 1 && (spaces[i] > spaces[i - 1]) != (spaces[1] > spaces[0])) unavailable = UiTranslations.t("Расстояния позиций профиля не подходят для размерной сетки.");
                if (symbols.length == 0) unavailable = UiTranslations.t("В профиле нет шкалы глубин.");
                // Each symbol must be one character other than '?', with a depth between 0 and
                // width + 5.
                for (int i = 0; i < depths.length; i++) { if (symbols[i].length() != 1 || symbols[i].equals("?") || !Float.isFinite(depths[i]) || depths[i] < 0 || depths[i] > width + 5f) unavailable = UiTranslations.t("Шкала глубин этого профиля пока не поддерживается.");
                    // A repeated symbol or depth would make symbol() and depth() ambiguous.
                    for (int j = 0; j < i; j++) if (symbols[i].equals(symbols[j]) || depths[i] == depths[j]) unavailable = UiTranslations.t("В профиле неоднозначная шкала глубин."); }
                // Rotation and origin values must be blank or zero, and cut types only blank, N, P
                // or L.
                for (String name : new String[]{"Rotations", "AxisOrigin"}) for (String raw : DiagramLabels.values(ReferenceDb.str(row, name))) if (!raw.isEmpty() && number(raw) != 0f) unavailable = UiTranslations.t("Поворотные и смещённые оси пока не поддерживаются по фото.");
                for (String cut : DiagramLabels.values(ReferenceDb.str(row, "CutTypes"))) if (!cut.isEmpty() && !cut.equals("N") && !cut.equals("P") && !cut.equals("L")) unavailable = UiTranslations.t("Специальная форма вырезов пока не поддерживается по фото.");
            }
        }

        boolean supported() { return unavailable.isEmpty(); }
        /**
         * Gives 0 at the first cut and 1 at the last: spacings 100, 200, 300 give 0.5 for index 1,
         * and decreasing spacings give the same.
         */
        float fraction(int index) { return (spaces[index] - spaces[0]) / (spaces[count - 1] - spaces[0]); }
        int nearestPosition(float fraction) {
            int result = 0;
            // The strict comparison keeps the lower index on a tie.
            for (int i = 1; i < count; i++) if (Math.abs(fraction(i) - fraction) < Math.abs(fraction(result) - fraction)) result = i;
            return result;
        }
        float tolerance() {
            float gap = Float.POSITIVE_INFINITY;
            // The tolerance is 36% of the smallest gap between depths, at most 25: depths 0, 50,
            // 100 give 18. With a single depth it is 15.
            for (int i = 0; i < depths.length; i++) for (int j = 0; j < i; j++) gap = Math.min(gap, Math.abs(depths[i] - depths[j]));
            return Math.min(25f, Float.isFinite(gap) ? gap * .36f : 15f);
        }
        // Nearest depth symbol, or '?' when the depth is outside the tolerance.
        char symbol(float depth) {
            int nearest = -1; for (int i = 0; i < depths.length; i++) if (nearest < 0 || Math.abs(depth - depths[i]) < Math.abs(depth - depths[nearest])) nearest = i;
            return nearest >= 0 && Math.abs(depth - depths[nearest]) <= tolerance() ? symbols[nearest].charAt(0) : '?';
        }
        char nearestSymbol(float depth) {
            // Unlike symbol, this applies no tolerance and always picks the closest depth.
            if (!supported() || !Float.isFinite(depth)) return '?';
            int nearest = 0; for (int i = 1; i < depths.length; i++) if (Math.abs(depth - depths[i]) < Math.abs(depth - depths[nearest])) nearest = i;
            return symbols[nearest].charAt(0);
        }
        char highestSymbol() {
            if (!supported()) return '?';
            int result = 0;
            // For types 5 and 9 the smallest depth is chosen; for the other types the largest.
            for (int i = 1; i < depths.length; i++) if (type == 5 || type == 9 ? depths[i] < depths[result] : depths[i] > depths[result]) result = i;
            return symbols[result].charAt(0);
        }
        String initialPattern() { char[] value = new char[Math.max(0, Math.min(32, count))]; Arrays.fill(value, highestSymbol()); return new String(value); }
        float firstDepth() { float result = Float.POSITIVE_INFINITY; for (float depth : depths) result = Math.min(result, depth); return result; }
        // Positive direction moves to the next larger depth, negative to the next smaller one.
        char step(char current, int direction) {
            if (!supported() || direction == 0) return current;
            // An unknown current symbol restarts at highestSymbol. If there is no deeper or
            // shallower depth, current is returned unchanged: with depths 0, 50, 100, stepping up
            // from 50 gives 100's symbol and stepping up from 100 keeps it.
            float start = depth(current); if (!Float.isFinite(start)) return highestSymbol();
            float target = direction > 0 ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY; char result = current;
            for (int i = 0; i < depths.length; i++)
                if (direction > 0 && depths[i] > start && depths[i] < target) { target = depths[i]; result = symbols[i].charAt(0); }
                else if (direction < 0 && depths[i] < start && depths[i] > target) { target = depths[i]; result = symbols[i].charAt(0); }
            return result;
        }
        float depth(char symbol) { for (int i = 0; i < symbols.length; i++) if (symbols[i].charAt(0) == symbol) return depths[i]; return Float.NaN; }
    }

    /** Affine grid given by its origin, length corner and height corner. */
    static final class Grid {
        final float[] p;
        /**
         * p holds the origin (p0, p1), the length corner (p2, p3) and the height corner (p4, p5),
         * copied so later edits to the caller's array do not change the grid.
         */
        Grid(float[] value) { p = value.clone(); }
        boolean valid() {
            // det equals length * height * sin of the corner angle, so the last test needs that
            // sine above 0.35; this also keeps inverse's divisor away from zero.
            return p.length == 6 && finite() && length() > 20 && height() > 12 && Math.abs(det()) > length() * height() * .35f;
        }
        boolean finite() { for (float value : p) if (!Float.isFinite(value)) return false; return true; }
        float det() { return (p[2] - p[0]) * (p[5] - p[1]) - (p[3] - p[1]) * (p[4] - p[0]); }
        float length() { return (float) Math.hypot(p[2] - p[0], p[3] - p[1]); }
        float height() { return (float) Math.hypot(p[4] - p[0], p[5] - p[1]); }
        /**
         * u runs from the origin towards the length corner and v towards the height corner, so (1,
         * 1) is the fourth corner.
         */
        float[] point(float u, float v) {
            return new float[]{p[0] + (p[2] - p[0]) * u + (p[4] - p[0]) * v,
                    p[1] + (p[3] - p[1]) * u + (p[5] - p[1]) * v};
        }
        float[] inverse(float x, float y) {
            // Solves point for u and v by Cramer's rule.
            float dx = x - p[0], dy = y - p[1], d = det();
            return new float[]{((p[5] - p[1]) * dx - (p[4] - p[0]) * dy) / d,
                    ((p[2] - p[0]) * dy - (p[3] - p[1]) * dx) / d};
        }
    }
}
