/*
 * Turns a key diagram image plus card and axis data maps into a calibrated Layout, then turns a
 * cut pattern into top and bottom edge points every half pixel. calibrate sends KeyType values
 * other than 1 and 2 to SurfaceProfile. It splits a KeyType 2 card with two axes into per-side
 * layouts calibrated as KeyType 1, and passes the rest to calibrateAxis. calibrateAxis matches
 * CutValue labels to axis positions and derives scales from label spacing and the green width
 * dimension line. It also records dark ink extents per column. Layout.outline builds trapezoid
 * cuts in card units, maps them to pixel x and pushes the blade edge inward; a combined layout
 * merges its sides' outlines. Validation failures store a reason in unavailable and return early.
 */
package ru.belrolix.instacode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Calibrates a key diagram against the card's axis data and derives the cut
// outline for a given cut pattern from the diagram's own edge pixels.
final class CutProfile {

    /**
     * Read-only view of the diagram image; dark and green read color as packed RGB, with red in
     * bits 16-23, green in bits 8-15 and blue in bits 0-7.
     */
    interface Pixels {
        int width();
        int height();
        int color(int x, int y);
    }

    /**
     * Result of one cut pattern: top and bottom hold {x in half-pixel steps, source edge y, cut
     * edge y}, known counts positions that got a depth, approximate marks adaptive cuts, and a
     * non-empty unavailable means the points are not usable.
     */
    static class Outline {
        final List<float[]> top = new ArrayList<float[]>();
        final List<float[]> bottom = new ArrayList<float[]>();
        final List<SurfaceProfile.Path> paths = new ArrayList<SurfaceProfile.Path>();
        final List<SurfaceProfile.Station> stations = new ArrayList<SurfaceProfile.Station>();
        final List<SurfaceProfile.Boundary> boundaries = new ArrayList<SurfaceProfile.Boundary>();
        int known;
        boolean approximate;
        String unavailable = "";
        String note = "";
    }

    // KeyType 1 and 2 are handled here, anything else goes to SurfaceProfile.
    // A KeyType 2 card with two axes is calibrated side by side: each axis must
    // be a single side (0 or 180) and all sides must share the same view.
    static Layout calibrate(Pixels p, List<Map<String, String>> bits,
                            List<Map<String, String>> axes, Map<String, String> card) {
        int keyType = DiagramLabels.number(DiagramLabels.str(card, "KeyType"), 0);
        if (keyType != 1 && keyType != 2) return SurfaceProfile.calibrate(p, bits, axes, card);
        // Only a double-sided card with exactly two axes is calibrated side by side; other axis
        // counts fall through to calibrateAxis, which accepts a single axis only.
        if (DiagramLabels.number(DiagramLabels.str(card, "KeyType"), 0) == 2 && axes.size() == 2) {
            Layout combined = new Layout();
            combined.pixels = p;
            combined.sides = new ArrayList<Layout>();
            // These flags catch two axes that claim the same side.
            boolean upperSeen = false, lowerSeen = false;
            // Each side is calibrated as a single-sided key.
            Map<String, String> promotedCard = new HashMap<String, String>(card);
            promotedCard.put("KeyType", "1");
            for (Map<String, String> axis : axes) {
                String sym = DiagramLabels.str(axis, "Symmetries");
                // Symmetries "0" marks the upper side and "180" the lower, with or without a
                // trailing semicolon; any other value, including "0;180;", rejects the pair.
                boolean sideUpper = sym.equals("0;") || sym.equals("0");
                boolean sideLower = sym.equals("180;") || sym.equals("180");
                if (!sideUpper && !sideLower)
                    return fail(combined, UiTranslations.t("Независимые стороны этой карточки не определены."));
                List<Map<String, String>> sideBits = bits;
                // The first axis always uses bits unchanged; a later axis gets a borrowed width
                // line only when its BladeWidth parses exactly equal to the first side's width.
                if (!combined.sides.isEmpty() && parse(DiagramLabels.str(axis, "BladeWidth")) == combined.width) {
                    // AxisNo 1 gives 'A', 2 gives 'B'; a missing AxisNo counts as 1.
                    String label = String.valueOf((char) ('A' +
                        DiagramLabels.number(DiagramLabels.str(axis, "AxisNo"), 1) - 1));
                    boolean assigned = false;
                    // An existing width line belongs to this axis if it has no DataSource or its
                    // DataSource starts with the axis letter.
                    for (Map<String, String> item : bits) {
                        if ("BladeWidth".equals(item.get("DataType"))
                            && (DiagramLabels.str(item, "DataSource").isEmpty()
                                || DiagramLabels.str(item, "DataSource").startsWith(label)))
                            assigned = true;
                    }
                    // Reuse the first width line for an axis that has none of its own.
                    if (!assigned) {
                        // The list and the item are copied, so the caller's bits and maps stay
                        // unchanged; only the first BladeWidth item is cloned, with DataSource set
                        // to the bare letter, which calibrateAxis accepts through
                        // source.equals(axisLetter).
                        sideBits = new ArrayList<Map<String, String>>(bits);
                        for (Map<String, String> item : bits) {
                            if ("BladeWidth".equals(item.get("DataType"))) {
                                Map<String, String> copy = new HashMap<String, String>(item);
                                copy.put("DataSource", label);
                                sideBits.add(copy);
                                break;
                            }
                        }
                    }
                }
                // With KeyType forced to 1, calibrateAxis does not demand labels on both sides and
                // infers a single side from where the labels sit.
                Layout side = calibrateAxis(p, sideBits, Collections.singletonList(axis), promotedCard);
                if (!side.supported()) return fail(combined, side.unavailable);
                // The side inferred from label positions must agree with Symmetries; an axis
                // marked "180" whose labels all lie above the blade yields upper true and lower
                // false, and fails here.
                if (side.upper != sideUpper || side.lower != sideLower)
                    return fail(combined, UiTranslations.t("Сторона оси не совпала с расположением на схеме."));
                // The first side fixes the shared geometry and edge arrays; later sides must match
                // the width and land within 2 pixels on top and bottom, so tops of 100.0 and 101.5
                // pass but 100.0 and 102.5 fail.
                if (combined.sides.isEmpty()) {
                    combined.top = side.top;
                    combined.bottom = side.bottom;
                    combined.width = side.width;
                    combined.scaleX = side.scaleX;
                    combined.scaleY = side.scaleY;
                    combined.edgeTop = side.edgeTop;
                    combined.edgeBottom = side.edgeBottom;
                } else if (Math.abs(side.top - combined.top) > 2f ||
                           Math.abs(side.bottom - combined.bottom) > 2f ||
                           side.width != combined.width)
                    return fail(combined, UiTranslations.t("Стороны показаны на разных видах ключа."));
                if (sideUpper && upperSeen || sideLower && lowerSeen)
                    return fail(combined, UiTranslations.t("На схеме повторяется одна сторона ключа."));
                upperSeen |= sideUpper; lowerSeen |= sideLower;
                combined.sides.add(side);
            }
            // Two accepted axes cannot repeat a side and each is exactly one side, so both flags
            // end true here.
            combined.upper = upperSeen;
            combined.lower = lowerSeen;
            return combined;
        }
        return calibrateAxis(p, bits, axes, card);
    }

    /**
     * Calibrates one axis against the diagram, filling positions, scales, blade edges and ink
     * extents, or returning with unavailable set at the first failed check.
     */
    static Layout calibrateAxis(Pixels p, List<Map<String, String>> bits,
                                List<Map<String, String>> axes, Map<String, String> card) {
        Layout l = new Layout(); l.pixels = p;
        int keyType = DiagramLabels.number(DiagramLabels.str(card, "KeyType"), 0);
        if ((keyType != 1 && keyType != 2) || axes.size() != 1)
            return fail(l, UiTranslations.t("Контур вырезов для этого типа ключа пока не поддерживается."));
        if (!"1".equals(DiagramLabels.str(card, "CanShowCutKey")))
            return fail(l, UiTranslations.t("В исходной карточке отключён показ вырезов."));
        l.axis = axes.get(0);
        // At least two positions are needed because the horizontal scale comes from differences
        // between neighbouring positions.
        int count = DiagramLabels.number(DiagramLabels.str(axes.get(0), "NoOfCuts"), 0);
        String axisLetter = String.valueOf((char) ('A' +
            DiagramLabels.number(DiagramLabels.str(axes.get(0), "AxisNo"), 1) - 1));
        if (count < 2 || count > 32)
            return fail(l, UiTranslations.t("Недостаточно данных для контура вырезов."));
        // Any non-empty rotation or origin entry other than zero rejects the axis; a non-numeric
        // entry parses to NaN, which also differs from 0.
        for (String rotation : DiagramLabels.values(DiagramLabels.str(axes.get(0), "Rotations")))
            if (!rotation.isEmpty() && parse(rotation) != 0)
                return fail(l, UiTranslations.t("Поворотные нарезки пока не поддерживаются."));
        for (String origin : DiagramLabels.values(DiagramLabels.str(axes.get(0), "AxisOrigin")))
            if (!origin.isEmpty() && parse(origin) != 0)
                return fail(l, UiTranslations.t("Смещённые оси пока не поддерживаются."));
        String symmetries = DiagramLabels.str(axes.get(0), "Symmetries");
        // A double-sided card calibrated directly must declare both the 0 and 180 symmetries on
        // its one axis.
        if (keyType == 2 && !symmetries.equals("0;180;") && !symmetries.equals("0;180"))
            return fail(l, UiTranslations.t("Для этой схемы не определена симметрия сторон."));
        for (String type : DiagramLabels.values(DiagramLabels.str(axes.get(0), "CutTypes")))
            if (!type.isEmpty() && !type.equals("N") && !type.equals("P") && !type.equals("L"))
                return fail(l, UiTranslations.t("Специальная форма выреза пока не поддерживается."));

        l.width = parse(DiagramLabels.str(axes.get(0), "BladeWidth"));
        if (!finite(l.width) || l.width <= 0) return fail(l, UiTranslations.t("В карточке не указана ширина ключа."));
        // Centers start as NaN so that positions with no label on the diagram are caught in the
        // loop below.
        l.centers = new float[count]; Arrays.fill(l.centers, Float.NaN);
        l.spaces = new float[count]; l.flats = new float[count]; l.angles = new float[count];
        List<Float> labels = new ArrayList<Float>();
        Map<String, String> widthLine = null;
        for (Map<String, String> b : bits) {
            String type = DiagramLabels.str(b, "DataType");
            String source = DiagramLabels.str(b, "DataSource");
            // The last matching width line wins when several apply to this axis.
            if (type.equals("BladeWidth") && (source.isEmpty() || source.equals(axisLetter) ||
                source.startsWith(axisLetter + ".")))
                widthLine = b;
            // Only CutValue labels with source "letter dot symbol" are positions; the symbol is
            // what follows those two characters, so "A.3" gives "3".
            if (!type.equals("CutValue") || !source.startsWith(axisLetter + ".")) continue;
            if (!"0".equals(DiagramLabels.str(b, "Angle")))
                return fail(l, UiTranslations.t("Контур для повёрнутой схемы пока не поддерживается."));
            String symbol = source.substring(2);
            // Symbols are looked up in SpaceSymbols; when that list is empty the symbol is read as
            // a 1-based number, so "3" gives index 2. Unknown or out-of-range symbols are skipped.
            int index = DiagramLabels.index(axes.get(0), "SpaceSymbols", symbol);
            if (index < 0 && DiagramLabels.str(axes.get(0), "SpaceSymbols").isEmpty())
                index = DiagramLabels.number(symbol, 0) - 1;
            if (index < 0 || index >= count) continue;
            float x = parse(DiagramLabels.str(b, "PosnX")), y = parse(DiagramLabels.str(b, "PosnY"));
            if (!finite(x) || !finite(y)) return fail(l, UiTranslations.t("В схеме нет координат позиций."));
            // Repeated labels for one position must sit within 2 pixels horizontally; farther
            // apart means another view of the key is drawn.
            if (finite(l.centers[index]) && Math.abs(l.centers[index] - x) > 2)
                return fail(l, UiTranslations.t("Схема содержит несколько видов ключа."));
            // Label heights are kept to tell later which side of the blade the labels are on.
            l.centers[index] = x; labels.add(y);
        }

        List<Float> scales = new ArrayList<Float>();
        for (int i = 0; i < count; i++) {
            l.spaces[i] = value(l.axis, "Spaces", i);
            l.flats[i] = value(l.axis, "Flats", i);
            l.angles[i] = value(l.axis, "CutAngles", i);
            if (!finite(l.centers[i])) return fail(l, UiTranslations.t("На схеме нет координаты позиции ") + (i + 1) + UiTranslations.t(" выбранной серии."));
            if (!finite(l.spaces[i])) return fail(l, UiTranslations.t("В карточке не указано расстояние до позиции ") + (i + 1) + ".");
            if (!finite(l.flats[i]) || l.flats[i] < 0) return fail(l, UiTranslations.t("В карточке не указана ширина площадки позиции ") + (i + 1) + ".");
            if (!finite(l.angles[i]) || l.angles[i] < 30 || l.angles[i] > 150)
                return fail(l, UiTranslations.t("Угол выреза позиции ") + (i + 1) + UiTranslations.t(" отсутствует или пока не поддерживается."));
            // Neighbouring positions must be at least 2 pixels apart on the diagram and differ in
            // card spacing.
            if (i > 0) {
                float dx = l.centers[i] - l.centers[i - 1];
                float dv = l.spaces[i] - l.spaces[i - 1];
                if (Math.abs(dx) < 2 || dv == 0)
                    return fail(l, UiTranslations.t("Не удалось сопоставить позиции на схеме."));
                // Spaces and centers must each move in one direction across all positions, though
                // one may rise while the other falls.
                if (i > 1) {
                    boolean s0 = dv > 0, s1 = l.spaces[i - 1] > l.spaces[i - 2];
                    if (s0 != s1 || dx > 0 != (l.centers[i - 1] > l.centers[i - 2]))
                        return fail(l, UiTranslations.t("Не удалось сопоставить позиции на схеме."));
                }
                // Pixels per card unit for this pair: centers 100 and 160 with spaces 0.2 and 0.35
                // give 60 / 0.15 = 400.
                scales.add(Math.abs(dx / dv));
            }
        }
        // Median of count - 1 ratios; for even sizes index size/2 takes the upper middle, so 4
        // ratios pick the third.
        Collections.sort(scales); l.scaleX = scales.get(scales.size() / 2);

        if (widthLine == null) return fail(l, UiTranslations.t("На схеме не найдена размерная линия ширины."));
        int wx = Math.round(parse(DiagramLabels.str(widthLine, "PosnX")));
        int wy = Math.round(parse(DiagramLabels.str(widthLine, "PosnY")));
        // Find the longest green dimension line crossing the width label.
        int bestStart = 0, bestEnd = 0, bestLength = 0, bestX = 0;
        for (int x = Math.max(0, wx - 12); x < Math.min(p.width(), wx + 15); x++) {
            int start = -1, last = -1, ink = 0;
            // Running 12 rows past the image, with those rows treated as not green, closes a run
            // that reaches the bottom edge.
            for (int y = 0; y <= p.height() + 12; y++) {
                boolean green = y < p.height() && green(p.color(x, y));
                if (green) { if (start < 0) start = y; last = y; ink++; }
                if (start >= 0 && y - last > 12) {
                    int len = last - start + 1;
                    if (start <= wy && last >= wy && ink >= len * .6f && len > bestLength) {
                        bestLength = len; bestStart = start; bestEnd = last; bestX = x;
                    }
                    start = last = -1; ink = 0;
                }
            }
        }
        if (bestLength < 24) return fail(l, UiTranslations.t("Не удалось определить границы ключа на схеме."));
        // The run's ends are refined to rows of dark ink: the first qualifying row for the top,
        // the last for the bottom.
        l.top = snap(p, bestX, bestStart, true); l.bottom = snap(p, bestX, bestEnd, false);
        if (!finite(l.top) || !finite(l.bottom) || l.bottom - l.top < 24)
            return fail(l, UiTranslations.t("Не удалось определить границы ключа на схеме."));
        // Vertical pixels per card unit: top 100, bottom 340 and width 8 give 30.
        l.scaleY = (l.bottom - l.top) / l.width;
        boolean upper = false, lower = false;
        for (float y : labels) { upper |= y < l.top; lower |= y > l.bottom; }
        if (keyType == 2 && (!upper || !lower))
            return fail(l, UiTranslations.t("На схеме не обозначены обе стороны ключа."));
        // For KeyType 1, a label above the blade makes it upper-cut; it is lower-cut only when no
        // label is above and some label is below. KeyType 2 is always both.
        l.upper = upper; l.lower = keyType == 2 || !upper && lower;
        if (!l.upper && !l.lower)
            return fail(l, UiTranslations.t("Не удалось определить сторону нарезки."));

        // Per column, the first and last dark pixel within 3 rows beyond the blade bounds; NaN
        // where the column has none.
        l.edgeTop = new float[p.width()]; l.edgeBottom = new float[p.width()];
        Arrays.fill(l.edgeTop, Float.NaN); Arrays.fill(l.edgeBottom, Float.NaN);
        for (int x = 0; x < p.width(); x++)
            for (int y = Math.max(0, (int) l.top - 3); y <= Math.min(p.height() - 1, (int) l.bottom + 3); y++)
                if (dark(p.color(x, y))) {
                    if (!finite(l.edgeTop[x])) l.edgeTop[x] = y;
                    l.edgeBottom[x] = y;
                }
        return l;
    }

    /**
     * Scans rows y - 10 to y + 10 for a strip 5 to 15 pixels right of x; a row qualifies with at
     * least 7 of those 11 pixels dark. first keeps the earliest qualifying row, otherwise the
     * latest wins; NaN if none qualify.
     */
    static float snap(Pixels p, int x, int y, boolean first) {
        float result = Float.NaN;
        for (int yy = Math.max(0, y - 10); yy <= Math.min(p.height() - 1, y + 10); yy++) {
            int ink = 0;
            for (int xx = Math.max(0, x + 5); xx < Math.min(p.width(), x + 16); xx++)
                if (dark(p.color(xx, yy))) ink++;
            if (ink >= 7 && (!finite(result) || !first)) result = yy;
        }
        return result;
    }

    /**
     * Depth of trapezoid r {left foot, flat start, flat end, right foot, depth} at x: zero outside
     * the feet, linear on the flanks, so r {0,1,2,3,30} at x 0.5 gives 15.
     */
    static float at(float[] r, float x) {
        if (x <= r[0] || x >= r[3]) return 0;
        if (x < r[1]) return r[4] * (x - r[0]) / (r[1] - r[0]);
        if (x > r[2]) return r[4] * (r[3] - x) / (r[3] - r[2]);
        return r[4];
    }

    /**
     * Grey ink: brightest channel below 235 and channels within 40 of each other, so (200,210,220)
     * is dark while green lines such as (40,200,40) are not.
     */
    static boolean dark(int c) {
        int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
        return Math.max(r, Math.max(g, b)) < 235 && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 40;
    }

    static boolean green(int c) {
        return (c >> 8 & 255) > 140 && (c >> 16 & 255) < 120 && (c & 255) < 120;
    }

    static boolean finite(float n) { return !Float.isNaN(n) && !Float.isInfinite(n); }

    /**
     * Null or non-numeric input gives NaN, which finite rejects downstream.
     */
    static float parse(String value) {
        try { return Float.parseFloat(value); } catch (Exception ignored) { return Float.NaN; }
    }

    static float value(Map<String, String> axis, String key, int index) {
        return parse(DiagramLabels.at(DiagramLabels.str(axis, key), index));
    }

    /**
     * Returns the same layout so callers can fail and return in one statement.
     */
    static Layout fail(Layout l, String reason) {
        l.unavailable = reason;
        return l;
    }

    /**
     * Calibrated geometry: centers are pixel x per position, spaces card units, scaleX and scaleY
     * pixels per card unit; sides is non-null only for a combined two-sided layout.
     */
    static class Layout {
        Pixels pixels;
        Map<String, String> axis;
        float top, bottom, width, scaleX, scaleY;
        boolean upper, lower;
        float[] centers, spaces, flats, angles, edgeTop, edgeBottom;
        List<Layout> sides;
        String unavailable = "";
        boolean supported() { return unavailable.isEmpty(); }

        // Moves the diagram's edge inwards by the cut depth at each half pixel.
        Outline outline(String pattern) {
            Outline out = new Outline();
            if (!supported()) { out.unavailable = unavailable; return out; }
            // An empty pattern yields an empty, still supported outline.
            if (pattern == null || pattern.isEmpty()) return out;
            if (sides != null) return combined(pattern);
            // A limit of -1 keeps trailing empty fields, so "123;" gives two codes and is
            // rejected.
            String[] codes = pattern.split(";", -1);
            if (codes.length != 1 || codes[0].length() > centers.length)
                { out.unavailable = UiTranslations.t("Формат нарезки не подходит к схеме."); return out; }

            float[] seriesDepths = new float[centers.length]; Arrays.fill(seriesDepths, Float.NaN);
            for (int i = 0; i < centers.length; i++) {
                // Missing trailing characters, '?' and whitespace leave a position uncut; '#' uses
                // FixedDepths at the position, any other character takes Depths at its index in
                // Symbols.
                char ch = i < codes[0].length() ? codes[0].charAt(i) : '?';
                if (ch == '?' || Character.isWhitespace(ch)) continue;
                float depth;
                if (ch == '#') {
                    depth = value(axis, "FixedDepths", i);
                } else {
                    int symbolIndex = DiagramLabels.index(axis, "Symbols", String.valueOf(ch));
                    depth = symbolIndex < 0 ? Float.NaN : value(axis, "Depths", symbolIndex);
                }
                if (!finite(depth) || depth < 0) {
                    out.unavailable = UiTranslations.t("Для символа «") + ch + UiTranslations.t("» в позиции ") + (i + 1) + UiTranslations.t(" в карточке нет глубины.");
                    return out;
                }
                // Values up to 5 units beyond the width pass; the cut depth then clamps to zero
                // below.
                if (depth > width + 5) {
                    out.unavailable = UiTranslations.t("Глубина позиции ") + (i + 1) + UiTranslations.t(" превышает ширину заготовки в карточке.");
                    return out;
                }
                out.known++;
                // Cut depth into the blade is width minus the card value: width 8 and value 6.5
                // give a cut 1.5 units deep.
                seriesDepths[i] = Math.max(0f, width - depth);
            }

            List<float[]> cuts = cuts(seriesDepths, false);
            if (cuts.isEmpty()) return out;
            // Switch to adaptive cuts when neighbouring wedges cut deeper than asked.
            for (int i = 0; i < centers.length; i++) {
                if (!finite(seriesDepths[i])) continue;
                float actual = 0f;
                for (float[] wedge : cuts) actual = Math.max(actual, at(wedge, spaces[i]));
                if (actual - seriesDepths[i] * scaleY > 0.001f) { out.approximate = true; break; }
            }
            if (out.approximate) cuts = cuts(seriesDepths, true);
            // Pixel span covered by all wedge feet, widened to whole pixels and clamped to the
            // image.
            float sx0 = Float.POSITIVE_INFINITY, sx1 = Float.NEGATIVE_INFINITY;
            for (float[] wedge : cuts) {
                sx0 = Math.min(sx0, Math.min(mapSpace(wedge[0]), mapSpace(wedge[3])));
                sx1 = Math.max(sx1, Math.max(mapSpace(wedge[0]), mapSpace(wedge[3])));
            }
            sx0 = Math.max(0, (float) Math.floor(sx0));
            sx1 = Math.min(pixels.width() - 1, (float) Math.ceil(sx1));
            // Steps of half a pixel; the 0.01 slack keeps sx1 inside the loop despite float drift.
            for (float sx = sx0; sx <= sx1 + .01f; sx += .5f) {
                float space = unmapSpace(sx), depth = 0;
                for (float[] wedge : cuts) depth = Math.max(depth, at(wedge, space));
                int x = Math.min(pixels.width() - 1, Math.round(sx));
                float sourceTop = edgeTop[x], sourceBottom = edgeBottom[x];
                // Columns without ink, or with a band under 3 pixels, emit NaN points so the
                // outline keeps a gap there.
                if (!finite(sourceTop) || sourceBottom - sourceTop < 3) {
                    out.top.add(new float[] { sx, Float.NaN, Float.NaN });
                    out.bottom.add(new float[] { sx, Float.NaN, Float.NaN });
                    continue;
                }
                // The cut moves the edge inward from the calibrated top by the depth but never
                // outside the drawn ink, and only on a cut side with real depth.
                float topEdge = upper && depth > .001f ? Math.max(sourceTop, top + depth) : sourceTop;
                float bottomEdge = lower && depth > .001f ? Math.min(sourceBottom, bottom - depth) : sourceBottom;
                // Cuts from both sides meeting make the whole outline unusable, so partial points
                // are discarded.
                if (topEdge >= bottomEdge) {
                    out.top.clear(); out.bottom.clear();
                    out.unavailable = UiTranslations.t("Эти значения пересекают обе стороны ключа.");
                    return out;
                }
                out.top.add(new float[] { sx, sourceTop, topEdge });
                out.bottom.add(new float[] { sx, sourceBottom, bottomEdge });
            }
            return out;
        }

        // One trapezoid per cut: {left foot, flat start, flat end, right foot, depth in pixels}.
        // In interacting mode flats and flanks are narrowed so neighbouring cuts don't overlap.
        List<float[]> cuts(float[] depths, boolean interacting) {
            float[] halfFlat = new float[spaces.length];
            for (int i = 0; i < spaces.length; i++) {
                // In adaptive mode the half flat is capped at 45% of the distance to any other cut
                // position, so spaces 0.2 and 0.35 allow at most 0.0675.
                halfFlat[i] = flats[i] / 2f;
                if (!interacting || !finite(depths[i])) continue;
                for (int j = 0; j < spaces.length; j++)
                    if (i != j && finite(depths[j]))
                        halfFlat[i] = Math.min(halfFlat[i], Math.abs(spaces[i] - spaces[j]) * .45f);
            }
            List<float[]> out = new ArrayList<float[]>();
            for (int i = 0; i < spaces.length; i++) {
                float depth = depths[i];
                if (!finite(depth) || depth <= 0) continue;
                float centerStart = spaces[i] - halfFlat[i], centerEnd = spaces[i] + halfFlat[i];
                // Flank width is depth times tan of half the angle: depth 1 at 90 degrees gives 1
                // unit on each side.
                float left = (float) (depth * Math.tan(Math.toRadians(angles[i] / 2f)));
                float right = left;
                // A flank facing a shallower neighbour is shortened so it meets that neighbour's
                // flat edge at the neighbour's depth: depth 2, neighbour 1 and a gap of 0.5 cap it
                // at 1.0.
                if (interacting) for (int j = 0; j < spaces.length; j++) {
                    float neighbour = depths[j];
                    if (i == j || !finite(neighbour) || neighbour >= depth) continue;
                    if (spaces[j] < spaces[i])
                        left = Math.min(left, Math.max(0, centerStart - spaces[j] - halfFlat[j]) * depth / (depth - neighbour));
                    else
                        right = Math.min(right, Math.max(0, spaces[j] - halfFlat[j] - centerEnd) * depth / (depth - neighbour));
                }
                // Depth is stored in pixels, while positions stay in card units.
                out.add(new float[] { centerStart - left, centerStart, centerEnd, centerEnd + right, scaleY * depth });
            }
            return out;
        }

        /**
         * Piecewise linear map from card space to pixel x between consecutive positions,
         * extrapolating the end segments; spaces 0.2 and 0.35 at centers 100 and 160 map 0.275 to
         * 130.
         */
        float mapSpace(float space) {
            int i = 0;
            boolean increasing = spaces[spaces.length - 1] > spaces[0];
            while (i < spaces.length - 2 && (increasing ? space > spaces[i + 1] : space < spaces[i + 1])) i++;
            return centers[i] + (space - spaces[i]) * (centers[i + 1] - centers[i]) / (spaces[i + 1] - spaces[i]);
        }
        /**
         * Inverse of mapSpace, stepping along centers instead of spaces.
         */
        float unmapSpace(float x) {
            int i = 0;
            boolean increasing = centers[centers.length - 1] > centers[0];
            while (i < centers.length - 2 && (increasing ? x > centers[i + 1] : x < centers[i + 1])) i++;
            return spaces[i] + (x - centers[i]) * (spaces[i + 1] - spaces[i]) / (centers[i + 1] - centers[i]);
        }

        /**
         * One code per side, in sides order; each side supplies only its cut edge, keyed by x
         * times two so half pixels become integer keys.
         */
        Outline combined(String pattern) {
            Outline out = new Outline();
            String[] sideCodes = pattern.split(";", -1);
            if (sideCodes.length != sides.size())
                { out.unavailable = UiTranslations.t("Число сторон нарезки не совпало со схемой."); return out; }
            Map<Integer, float[]> topPoints = new HashMap<Integer, float[]>();
            Map<Integer, float[]> bottomPoints = new HashMap<Integer, float[]>();
            int minX = Integer.MAX_VALUE, maxX = -1;
            for (int i = 0; i < sides.size(); i++) {
                Layout side = sides.get(i);
                Outline result = side.outline(sideCodes[i]);
                if (!result.unavailable.isEmpty()) {
                    out.unavailable = UiTranslations.t("Ось ") + (char) ('A' + i) + ": " + result.unavailable;
                    return out;
                }
                out.known += result.known;
                out.approximate |= result.approximate;
                for (float[] point : side.upper ? result.top : result.bottom) {
                    int key = Math.round(point[0] * 2);
                    (side.upper ? topPoints : bottomPoints).put(key, point);
                    minX = Math.min(minX, key); maxX = Math.max(maxX, key);
                }
            }
            // Keys without a point for an edge fall back to the shared ink edge, used as both
            // source and cut value; NaN values skip the crossing check.
            for (int key = minX; key <= maxX; key++) {
                float sx = key / 2f;
                int x = Math.min(pixels.width() - 1, Math.round(sx));
                float[] uPoint = topPoints.get(key), lPoint = bottomPoints.get(key);
                float topValue = edgeTop[x], bottomValue = edgeBottom[x];
                float t = uPoint == null ? topValue : uPoint[2];
                float b = lPoint == null ? bottomValue : lPoint[2];
                if (finite(t) && finite(b) && t >= b) {
                    out.top.clear(); out.bottom.clear();
                    out.unavailable = UiTranslations.t("Эти значения пересекают обе стороны ключа.");
                    return out;
                }
                out.top.add(new float[] { sx, topValue, t });
                out.bottom.add(new float[] { sx, bottomValue, b });
            }
            return out;
        }
    }
}
