/*
 * Calibrates key-blade geometry from a card's per-axis data against labelled cut positions on a
 * source raster image, then draws cut outlines for a code string onto that image. calibrate builds
 * one Face per axis by mapping labelled positions to pixel columns, finding the blade's top and
 * bottom pixel rows, its root and tip columns and the side that carries cuts, and it stops with a
 * translated message at the first inconsistency. outline turns a semicolon-separated code into a
 * depth for each position and, depending on blade type, into tracks, edge cuts or dimples. These
 * are recorded as Paths, depth Stations and side Boundaries on a CutProfile.Outline. outline works
 * only from the Faces and note that calibrate stored, and every drawing helper indexes the Face
 * arrays by position.
 */
package ru.belrolix.instacode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the calibrated faces for one card; even a failed calibration is returned as a layout
 * through CutProfile.fail, and outline checks supported() before drawing anything.
 */
final class SurfaceProfile extends CutProfile.Layout {
    static final int INK = 0xff173b73;
    /**
     * Opaque ARGB fill used for milled areas: channels, grooves, dimples and the joined internal
     * shape.
     */
    static final int MILL = 0xffdbe6ee;

    /**
     * Polyline in pixel coordinates with each point stored as an {x, y} pair; closed paths carry
     * an ARGB fill, and open paths are created with fill 0. add returns the path so that calls can
     * be chained.
     */
    static final class Path {
        final List<float[]> points = new ArrayList<>();
        final boolean closed;
        final int fill;

        Path(boolean closed, int fill) { this.closed = closed; this.fill = fill; }
        Path add(float x, float y) {
            points.add(new float[] { x, y });
            return this;
        }
    }

    /**
     * Records where one position's depth falls on the image: the face index, the position index,
     * the pixel point, the depth in card units and the side it belongs to.
     */
    static final class Station {
        int axis;
        int index;
        float x;
        float y;
        float depth;
        boolean upper;

        Station(int axis, int index, float x, float y, float depth, boolean upper) {
            this.axis = axis;
            this.index = index;
            this.x = x;
            this.y = y;
            this.depth = depth;
            this.upper = upper;
        }
    }

    /**
     * Calibration for one cutting axis. x, spaces and flat are parallel per-position arrays
     * holding pixel column, card spacing and flat length; top and bottom are the blade's pixel
     * rows, sy is the number of pixels per width unit, root and tip are the blade's end columns,
     * and upper and lower say which edges carry cuts.
     */
    static final class Face {
        Map<String, String> data;
        int axis;
        int type;
        int count;
        int pixelHeight;
        float width;
        float top;
        float bottom;
        float root;
        float tip;
        float sy;
        boolean upper;
        boolean lower;
        float[] x;
        float[] spaces;
        float[] flat;
        /**
         * Channel width in card width units; only type 9 uses it.
         */
        float channelWidth;
        /**
         * Inner layout built by edgeLayout, which draws the edge cuts for type 13.
         */
        CutProfile.Layout edge;

        /**
         * Converts a card spacing to a pixel column by piecewise linear interpolation between
         * labelled positions, and extrapolates from the end segments. Example: spaces {0,10,20}
         * and x {100,150,200} give 175 for 15 and 75 for -5. The direction test lets spacings run
         * either way, and left stops at count-2 so that left+1 stays in range.
         */
        float map(float space) {
            if (count == 1) return x[0];
            boolean ascending = spaces[count - 1] > spaces[0];
            int left = 0;
            while (left < count - 2 && (ascending ? space > spaces[left + 1] : space < spaces[left + 1]))
                left++;
            return x[left] + (space - spaces[left])
                    * (x[left + 1] - x[left]) / (spaces[left + 1] - spaces[left]);
        }

        /**
         * Converts a depth to a pixel row. Types 3, 4 and 13 measure width minus depth from the
         * edge; the top side moves down from top and the bottom side moves up from bottom.
         * Example: type 3, width 8, depth 3, top 100 and sy 10 give 150.
         */
        float ordinate(float depth, boolean top) {
            float fromEdge = (type == 3 || type == 4
                    || type == 13) ? width - depth : depth;
            return top ? this.top + sy * fromEdge
                    : bottom - sy * fromEdge;
        }
    }

    /**
     * Keeps one side's track so that opposite tracks can be tested for crossing and joined into
     * one shape.
     */
    static final class Boundary {
        final Face face;
        final Path path;
        final boolean upper;

        Boundary(Face face, Path path, boolean upper) {
            this.face = face;
            this.path = path;
            this.upper = upper;
        }

        /**
         * Linearly interpolates the path's y at pixel column x, which assumes points in ascending
         * x order, as track produces them. A vertical step returns its first point, and x outside
         * every segment returns NaN, which callers treat as no value.
         */
        float at(float x) {
            for (int i = 1; i < path.points.size(); i++) {
                float[] a = path.points.get(i - 1);
                float[] b = path.points.get(i);
                if (x >= a[0] && x <= b[0])
                    return b[0] == a[0] ? a[1]
                            : a[1] + (x - a[0]) * (b[1] - a[1]) / (b[0] - a[0]);
            }
            return Float.NaN;
        }
    }

    /**
     * Card axis maps in card order; outline requires the code to hold exactly this many
     * ';'-separated parts.
     */
    final List<Map<String, String>> sourceAxes;
    /**
     * One Face per axis, in the same order as sourceAxes; calibrate adds one only after every
     * check for that axis has passed.
     */
    final List<Face> faces = new ArrayList<>();
    /**
     * Note placed on an outline when it has no other note; set for type 9 when the channel width
     * is not confirmed.
     */
    String explanation = "";

    SurfaceProfile(CutProfile.Pixels pixels, List<Map<String, String>> axes) {
        this.pixels = pixels;
        sourceAxes = axes;
    }

    /**
     * Validates the card and each axis against the overlay labels in lines and the pixels, and
     * returns either the calibrated profile or a failed layout carrying the first error message.
     * Each axis gets its own Face and checks, and one bad axis fails the whole card.
     */
    static CutProfile.Layout calibrate(CutProfile.Pixels pixels,
                                       List<Map<String, String>> lines,
                                       List<Map<String, String>> sourceAxes,
                                       Map<String, String> card) {
        SurfaceProfile profile = new SurfaceProfile(pixels, sourceAxes);
        // The card's KeyType picks the drawing strategy; the types rejected below and any type
        // outside {3,4,5,8,9,13} end calibration with a message explaining why.
        int type = integer(card, "KeyType");
        if (type == 22)
            return CutProfile.fail(profile, UiTranslations.t("В карточке справочное соответствие без геометрии лезвия."));
        if (type == 6)
            return CutProfile.fail(profile,
                    UiTranslations.t("Tibbe: в карточке заданы углы, но нет калибровки пространственных граней на исходном рисунке."));
        if (type == 7)
            return CutProfile.fail(profile,
                    UiTranslations.t("Трубчатый ключ: глубины направлены вдоль трубки; исходный торцевой вид не задаёт их проекцию."));
        if (type == 17)
            return CutProfile.fail(profile,
                    UiTranslations.t("Для наклонных вырезов в карточке нет размеров проекции на исходный рисунок."));
        if (type != 3 && type != 4 && type != 5 && type != 8 && type != 9 && type != 13)
            return CutProfile.fail(profile, UiTranslations.t("В карточке не определена геометрия этого типа лезвия."));
        if (sourceAxes.isEmpty())
            return CutProfile.fail(profile, UiTranslations.t("В карточке нет осей нарезки."));
        // Each axis must share the card type, have 2 to 32 positions and a positive width, have no
        // rotated cuts, and use only the plain cut types N, P and L.
        for (int ai = 0; ai < sourceAxes.size(); ai++) {
            Map<String, String> axis = sourceAxes.get(ai);
            // Letter used by labels and messages: AxisNo 1 gives 'A'. Face.axis stores the list
            // index instead, and outline builds its messages from that index.
            String axisLetter = String.valueOf((char) ('A' + integer(axis, "AxisNo") - 1));
            Face face = new Face();
            face.data = axis;
            face.axis = ai;
            // Stored so outHeight can clamp drawing to the last pixel row.
            face.pixelHeight = pixels.height();
            face.type = integer(axis, "KeyType");
            face.count = integer(axis, "NoOfCuts");
            face.width = number(axis, "BladeWidth");
            if (face.type != type)
                return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                        + UiTranslations.t(": смешанная геометрия требует отдельной калибровки."));
            // At least two positions are needed, because map, track and the pixel-per-unit
            // estimates read x[1] and spaces[1].
            if (face.count < 2 || face.count > 32 || !positive(face.width))
                return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                        + UiTranslations.t(": недостаточно размеров для контура."));
            // Every non-empty rotation entry must parse to 0.
            for (String rotation : DiagramLabels.values(DiagramLabels.str(axis, "Rotations")))
                if (!rotation.isEmpty() && CutProfile.parse(rotation) != 0)
                    return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                            + UiTranslations.t(": повёрнутые вырезы требуют отдельной проекции."));
            for (String cutType : DiagramLabels.values(DiagramLabels.str(axis, "CutTypes")))
                if (!cutType.isEmpty() && !cutType.equals("N") && !cutType.equals("P")
                        && !cutType.equals("L"))
                    return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                            + UiTranslations.t(": специальная форма выреза не определена."));
            // NaN marks positions that no label has covered yet; the validation loop below rejects
            // any that are still NaN.
            face.x = new float[face.count];
            Arrays.fill(face.x, Float.NaN);
            face.spaces = new float[face.count];
            face.flat = new float[face.count];
            List<Float> lettersY = new ArrayList<>();
            // Each CutValue label for this axis places one position's pixel column; the label rows
            // are collected to decide later on which side of the blade the labels sit.
            for (Map<String, String> overlay : lines) {
                if (!"CutValue".equals(overlay.get("DataType")))
                    continue;
                String source = DiagramLabels.str(overlay, "DataSource");
                if (!source.startsWith(axisLetter + "."))
                    continue;
                if (integer(overlay, "Angle") != 0)
                    return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                            + UiTranslations.t(": подписи повёрнуты относительно вида лезвия."));
                // The symbol follows the letter and dot, so the prefix is assumed to be exactly
                // two characters long.
                String symbol = source.substring(2);
                int position = DiagramLabels.index(axis, "SpaceSymbols", symbol);
                // When the axis has no SpaceSymbols text, the symbol is read as a 1-based number,
                // so "3" becomes position 2. Symbols that map outside the positions are ignored
                // rather than reported.
                if (position < 0 && DiagramLabels.str(axis, "SpaceSymbols").isEmpty())
                    position = DiagramLabels.number(symbol, 0) - 1;
                if (position < 0 || position >= face.count)
                    continue;
                float x = number(overlay, "PosnX");
                float y = number(overlay, "PosnY");
                if (!finite(x) || !finite(y))
                    return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                            + UiTranslations.t(": нет координат позиций."));
                // The same position may be labelled more than once only if the labels agree within
                // 2 pixels.
                if (finite(face.x[position]) && Math.abs(face.x[position] - x) > 2)
                    return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                            + UiTranslations.t(": позиция показана на нескольких видах."));
                face.x[position] = x;
                lettersY.add(y);
            }
            // Every position needs a column, a spacing and a non-negative flat. Because each
            // column came from a label, lettersY holds at least one row after this loop.
            for (int i = 0; i < face.count; i++) {
                face.spaces[i] = CutProfile.value(axis, "Spaces", i);
                face.flat[i] = CutProfile.value(axis, "Flats", i);
                if (!finite(face.x[i]) || !finite(face.spaces[i]) || !finite(face.flat[i]) || face.flat[i] < 0)
                    return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter + UiTranslations.t(", позиция ") + (i + 1)
                            + UiTranslations.t(": нет координат, расстояния или площадки."));
                // Neighbouring columns must be at least 2 pixels apart with distinct spacings, and
                // both columns and spacings must keep a single direction. Example: columns 100,
                // 150, 140 reverse direction and fail. Columns and spacings may run in opposite
                // directions, which map handles.
                if (i > 0 && (Math.abs(face.x[i] - face.x[i - 1]) < 2
                        || face.spaces[i] == face.spaces[i - 1]
                        || (i > 1 && ((face.x[i] > face.x[i - 1]) != (face.x[i - 1] > face.x[i - 2])
                        || (face.spaces[i] > face.spaces[i - 1])
                        != (face.spaces[i - 1] > face.spaces[i - 2])))))
                    return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                            + UiTranslations.t(": порядок позиций не совпал с исходным рисунком."));
            }
            // The width dimension line is tried first; only type 13 falls back to the solid
            // outline found between the label rows.
            float[] bounds = widthBounds(pixels, lines, axisLetter, face);
            if (bounds == null && type == 13)
                bounds = outlinedBounds(pixels, face, lettersY);
            if (bounds == null)
                return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                        + UiTranslations.t(": не удалось связать ширину с границами исходного рисунка."));
            face.top = bounds[0];
            face.bottom = bounds[1];
            // Pixels per width unit. Example: top 100, bottom 180 and width 8 give 10.
            face.sy = (face.bottom - face.top) / face.width;
            float[] blade = bladeExtent(pixels, face);
            face.root = blade[0];
            face.tip = blade[1];
            float letterTop = Collections.min(lettersY);
            float letterBottom = Collections.max(lettersY);
            // A label above the top row marks the upper side as cut, and a label below the bottom
            // row marks the lower side.
            face.upper = letterTop < face.top;
            face.lower = letterBottom > face.bottom;
            // For channels the side comes from how the depth marks line up, and it overrides the
            // side found from the labels.
            if (type == 9) {
                int direction = depthDirection(pixels, lines, axisLetter, axis);
                if (direction == 0)
                    return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                            + UiTranslations.t(": не определено направление отсчёта глубины канала."));
                face.upper = direction > 0;
                face.lower = !face.upper;
                face.channelWidth = channelWidth(card);
                // For a measured card, the channel width must be a supported positive value
                // narrower than the blade, the reverse flag must be 0 or 1, and the side must
                // equal alignment-0 XOR reverse-1; anything else fails.
                if (measuredChannel(card) && (!positive(face.channelWidth)
                        || face.channelWidth >= face.width
                        || integer(card, "XhorseReverse") < 0
                        || integer(card, "XhorseReverse") > 1
                        || face.upper != ((integer(card, "KeyAlignment") == 0)
                        != (integer(card, "XhorseReverse") == 1))))
                    return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                            + UiTranslations.t(": ширина или направление канала Xhorse не совпали "
                            + "с измеренными данными."));
                if (!verifiedChannel(card)) profile.explanation = UiTranslations.t(
                        "Ширина канала показана условно: 3 мм.");
            } else if (type == 8) {
                // Dimples need a thickness. When this axis lacks one, the first axis with the same
                // width and a positive thickness supplies it.
                float thickness = number(axis, "BladeThickness");
                if (!positive(thickness))
                    for (Map<String, String> other : sourceAxes)
                        if (number(other, "BladeWidth") == face.width
                                && positive(number(other, "BladeThickness"))) {
                            thickness = number(other, "BladeThickness");
                            break;
                        }
                // The axis map is copied before the thickness is written, so the card's own axis
                // map in sourceAxes keeps its original entries.
                face.data = new HashMap<>(axis);
                face.data.put("BladeThickness", String.valueOf(thickness));
                if (!positive(thickness) || !finite(CutProfile.value(axis, "AxisOrigin", 0)))
                    return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                            + UiTranslations.t(": нет толщины или смещения лунок."));
                // Each dimple position needs a cutter angle strictly between 0 and 180 degrees,
                // because dimples derives the radius from the tangent of half that angle.
                for (int i = 0; i < face.count; i++) {
                    float angle = CutProfile.value(axis, "CutAngles", i);
                    if (!finite(angle) || angle <= 0 || angle >= 180)
                        return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                                + UiTranslations.t(": в карточке нет угла фрезы для диаметра лунок."));
                }
            } else if (!face.upper && !face.lower) {
                // When no label lies outside the blade rows, the side comes from the depth marks;
                // types 3 and 4 read the direction the opposite way from the other types.
                int direction = depthDirection(pixels, lines, axisLetter, axis);
                if (direction == 0)
                    return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                            + UiTranslations.t(": не определена сторона дорожки на рисунке."));
                face.upper = type == 3 || type == 4 ? direction < 0 : direction > 0;
                face.lower = !face.upper;
            }
            // The single exception that allows both sides for a track: a measured type 4 card with
            // one axis and two symmetries.
            boolean crossingOrdinateAxes = type == 4 && measuredCard(card)
                    && profile.sourceAxes.size() == 1
                    && integer(axis, "NoOfSymmetries") == 2;
            // Apart from dimples, edge cuts and that exception, a face may carry cuts on only one
            // side.
            if (type != 8 && type != 13
                    && face.upper && face.lower && !crossingOrdinateAxes)
                return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                        + UiTranslations.t(": несколько сторон требуют раздельной проекции."));
            // Edge cuts need an inner layout; edgeLayout returns null when a cut angle lies
            // outside 30..150 degrees.
            if (type == 13) {
                face.edge = edgeLayout(pixels, face);
                if (face.edge == null)
                    return CutProfile.fail(profile, UiTranslations.t("Ось ") + axisLetter
                            + UiTranslations.t(": не определена форма краевых вырезов."));
            }
            profile.faces.add(face);
        }
        return profile;
    }

    /**
     * Converts a code string such as "1234;56?7" into drawing data. Each part gives one character
     * per position, and '?', whitespace or a short part leave those positions unknown. On any
     * error, the paths, stations and boundaries are cleared and only the message remains.
     */
    @Override CutProfile.Outline outline(String cuts) {
        CutProfile.Outline out = new CutProfile.Outline();
        // A failed calibration reports its stored message; a null or empty code returns an empty
        // outline.
        if (!supported()) { out.unavailable = unavailable; return out; }
        if (cuts == null || cuts.isEmpty())
            return out;
        // The limit -1 keeps trailing empty parts, so "12;" still counts as two axes.
        String[] axes = cuts.split(";", -1);
        if (axes.length != sourceAxes.size()) {
            out.unavailable = UiTranslations.t("Число осей нарезки не совпало с карточкой.");
            return out;
        }
        for (Face face : faces) {
            String pattern = axes[face.axis];
            // A part longer than the position count is an error, while a shorter part just leaves
            // the remaining positions unknown.
            if (pattern.length() > face.count) {
                out.unavailable = UiTranslations.t("Ось ") + (char) ('A' + face.axis)
                        + UiTranslations.t(": лишние позиции нарезки.");
                break;
            }
            float[] depths = new float[face.count];
            Arrays.fill(depths, Float.NaN);
            for (int i = 0; i < face.count; i++) {
                // Positions past the end of the pattern are treated like '?'.
                char cutChar = i < pattern.length() ? pattern.charAt(i) : '?';
                if (cutChar == '?' || Character.isWhitespace(cutChar))
                    continue;
                // '#' takes the per-position FixedDepths value; any other character is looked up
                // in Symbols, and its index selects from Depths. An unknown character gives NaN,
                // which fails below.
                int symbol = DiagramLabels.index(face.data, "Symbols", String.valueOf(cutChar));
                float depth = cutChar == '#'
                        ? CutProfile.value(face.data, "FixedDepths", i)
                        : symbol < 0 ? Float.NaN
                        : CutProfile.value(face.data, "Depths", symbol);
                // Dimple depth is limited by thickness, all other depths by width. Depths up to 5
                // units over the limit are accepted and then clamped: with width 8, depth 12 is
                // drawn as 8, while 13.5 fails.
                float maximum = face.type == 8
                        ? number(face.data, "BladeThickness") : face.width;
                if (!finite(depth) || depth < 0
                        || depth > 5.0F + maximum) {
                    out.unavailable = UiTranslations.t("Ось ") + (char) ('A' + face.axis)
                            + UiTranslations.t(", позиция ") + (i + 1)
                            + UiTranslations.t(": нет допустимой глубины «") + cutChar + "».";
                    // This break only leaves the position loop; the check after the loop then
                    // leaves the face loop.
                    break;
                }
                depths[i] = Math.min(maximum, depth);
                out.known++;
            }
            if (!out.unavailable.isEmpty())
                break;
            // Edge cuts are drawn by the inner layout from the same pattern. Stations are still
            // placed from this face's depths on each side it cuts.
            if (face.type == 13) {
                CutProfile.Outline edge = face.edge.outline(pattern);
                if (!edge.unavailable.isEmpty()) {
                    out.unavailable = edge.unavailable;
                    break;
                }
                edgePaths(out, edge.top, true);
                edgePaths(out, edge.bottom, false);
                out.approximate |= edge.approximate;
                for (int i = 0; i < face.count; i++) {
                    if (!finite(depths[i]))
                        continue;
                    if (face.upper)
                        out.stations.add(new Station(face.axis, i, face.x[i],
                                face.ordinate(depths[i], true), depths[i], true));
                    if (face.lower)
                        out.stations.add(new Station(face.axis, i, face.x[i],
                                face.ordinate(depths[i], false), depths[i], false));
                }
            } else if (face.type == 8) {
                dimples(out, face, depths);
            } else {
                if (face.upper)
                    track(out, face, depths, true);
                if (face.lower)
                    track(out, face, depths, false);
            }
            if (!out.unavailable.isEmpty())
                break;
        }
        // Any failure discards partly built drawing data, so callers never receive a mix of a
        // message and shapes.
        if (!out.unavailable.isEmpty()) { clear(out); return out; }
        // Checks every pair of opposite-side tracks from different axes that share blade rows
        // within 2 pixels: at each point of either track, the top track's row must stay above the
        // bottom track's. Touching or crossing fails the whole outline.
        for (int i = 0; i < out.boundaries.size(); i++)
            for (int j = i + 1; j < out.boundaries.size(); j++) {
                Boundary a = out.boundaries.get(i);
                Boundary b = out.boundaries.get(j);
                if (a.face.axis == b.face.axis || a.upper == b.upper
                        || Math.abs(a.face.top - b.face.top) > 2
                        || Math.abs(a.face.bottom - b.face.bottom) > 2) continue;
                Boundary top = a.upper ? a : b;
                Boundary bottom = a.upper ? b : a;
                for (Boundary boundary : Arrays.asList(a, b))
                    for (float[] point : boundary.path.points) {
                        float tv = top.at(point[0]);
                        float bv = bottom.at(point[0]);
                        if (finite(tv) && finite(bv) && tv >= bv) {
                            out.unavailable = UiTranslations.t("Контуры противоположных сторон пересекаются.");
                            clear(out);
                            return out;
                        }
                    }
            }
        // May replace all paths with one closed shape; stations and boundaries are kept.
        joinCompleteInternal(out);
        // An outline with at least one known depth takes the calibration note if no other note was
        // set, and it is marked approximate unless the first face holds dimples.
        if (out.known > 0) {
            if (out.note.isEmpty()) out.note = explanation;
            if (!faces.isEmpty() && faces.get(0).type != 8)
                out.approximate = true;
        }
        return out;
    }

    /**
     * Empties the drawing lists but leaves known, note and the message unchanged.
     */
    static void clear(CutProfile.Outline out) {
        out.paths.clear();
        out.stations.clear();
        out.boundaries.clear();
    }

    /**
     * Joins two complete type 5 tracks on opposite sides into one filled shape. This happens only
     * with exactly two boundaries that share blade rows within 2 pixels and with every position of
     * both faces known, which means each face drew a single run from the leftmost position.
     */
    static void joinCompleteInternal(CutProfile.Outline out) {
        if (out.boundaries.size() != 2) return;
        Boundary a = out.boundaries.get(0);
        Boundary b = out.boundaries.get(1);
        if (a.face.type != 5 || b.face.type != 5
                || a.upper == b.upper
                || Math.abs(a.face.top - b.face.top) > 2
                || Math.abs(a.face.bottom - b.face.bottom) > 2
                || out.known != a.face.count + b.face.count) return;
        Boundary top = a.upper ? a : b;
        Boundary bottom = a.upper ? b : a;
        // The polygon follows the top track left to right and then the bottom track right to left,
        // ending at the bottom track's first point.
        Path shape = new Path(true, MILL);
        for (float[] point : top.path.points) shape.add(point[0], point[1]);
        for (int i = bottom.path.points.size() - 1; i >= 0; i--) {
            float[] point = bottom.path.points.get(i);
            shape.add(point[0], point[1]);
        }
        float[] end = bottom.path.points.get(0);
        float[] start = top.path.points.get(0);
        Face face = top.face;
        // Pixels per spacing unit, estimated from the first two positions.
        float pixelsPerUnit = Math.abs((face.x[1] - face.x[0])
                / (face.spaces[1] - face.spaces[0]));
        // Control point 350 spacing units left of the bottom track's start, never left of the
        // blade root, on the blade's middle row.
        float controlX = Math.max(face.root, end[0] - 350 * pixelsPerUnit);
        float controlY = (face.top + face.bottom) / 2;
        // Quadratic Bezier in 32 steps from the bottom track's start back to the top track's
        // start, which closes the shape with a rounded left end.
        for (int i = 1; i <= 32; i++) {
            float t = i / 32f;
            float inverse = 1 - t;
            shape.add(inverse * inverse * end[0] + 2 * inverse * t * controlX
                            + t * t * start[0],
                    inverse * inverse * end[1] + 2 * inverse * t * controlY
                            + t * t * start[1]);
        }
        // The joined shape replaces every path drawn so far, including both grooves.
        out.paths.clear();
        out.paths.add(shape);
    }

    /**
     * Draws one side of a track face. Positions are sorted by pixel column, and each run of
     * consecutive known depths becomes one boundary path plus a filled shape whose kind depends on
     * type: a channel for 9, a cut-away hole for 3 and 4, and a groove for the rest.
     */
    static void track(CutProfile.Outline out, Face face, float[] depths,
                      boolean topSide) {
        Integer[] order = new Integer[face.count];
        for (int i = 0; i < face.count; i++) order[i] = i;
        Arrays.sort(order,
                Comparator.comparingDouble(index -> face.x[index]));
        int start = 0;
        while (start < face.count) {
            if (!finite(depths[order[start]])) { start++; continue; }
            int end = start;
            while (end + 1 < face.count && finite(depths[order[end + 1]])) end++;
            Path path = new Path(false, 0);
            // Only a run that starts at the leftmost position gets a lead-in; for types 3 and 4 it
            // runs along the blade edge from the root.
            if (start == 0) {
                int first = order[start];
                float pixelsPerUnit = Math.abs((face.x[1] - face.x[0])
                        / (face.spaces[1] - face.spaces[0]));
                if (face.type == 3 || face.type == 4) {
                    float edgeY = topSide ? face.top : face.bottom;
                    // The tangent of 45° is 1, so the lead-in length is int(flat)/2 plus the
                    // truncated width minus depth, in spacing units. Example: flat 5, width 8,
                    // depth 3 gives 2 + 5 = 7 units, capped by the first spacing and scaled to
                    // pixels. Math.tan gives just under 1, so the product is rounded.
                    double tangent = Math.tan(Math.toRadians(45));
                    int halfFlat = (int) face.flat[first] / 2;
                    int leadIn = (int) Math.round(((int) (halfFlat / tangent)
                            + (int) (face.width - depths[first])) * tangent);
                    float distance = Math.min(leadIn, face.spaces[0]) * pixelsPerUnit;
                    // The lead-in starts at the root on the edge row and runs level until the
                    // computed distance before the first cut, never left of the root.
                    path.add(face.root, edgeY)
                            .add(Math.max(face.root, face.x[first] - distance), edgeY);
                }
            }
            for (int i = start; i <= end; i++) {
                int cut = order[i];
                float halfFlat = face.flat[cut] / 2;
                // The half-flat is limited to 45% of the spacing gap to each neighbour in column
                // order, whether or not that neighbour is known, so that flats never overlap.
                // Example: flat 1.2 and neighbour gap 1 give min(0.6, 0.45) = 0.45.
                if (i > 0) halfFlat = Math.min(halfFlat,
                        Math.abs(face.spaces[cut] - face.spaces[order[i - 1]]) * .45f);
                if (i + 1 < face.count) halfFlat = Math.min(halfFlat,
                        Math.abs(face.spaces[cut] - face.spaces[order[i + 1]]) * .45f);
                float y = face.ordinate(depths[cut], topSide);
                // Both ends go through map and are then ordered, because spacings may decrease to
                // the right.
                float cut0 = face.map(face.spaces[cut] - halfFlat);
                float cut1 = face.map(face.spaces[cut] + halfFlat);
                float left = Math.min(cut0, cut1);
                float right = Math.max(cut0, cut1);
                // A single-cut run narrower than 2 pixels is widened to 1 pixel on each side of
                // its center.
                if (start == end && right - left < 2) {
                    left = face.x[cut] - 1;
                    right = face.x[cut] + 1;
                }
                path.add(left, y).add(face.x[cut], y).add(right, y);
                out.stations.add(new Station(face.axis, cut, face.x[cut], y,
                        depths[cut], topSide));
            }
            // A run that reaches the rightmost position is extended to the blade tip. Type 4 ends
            // at 45% of the blade height for the top side and at 55% for the bottom side: top 100
            // and bottom 180 give 136 and 144.
            if (end == face.count - 1) {
                float[] last = path.points.get(path.points.size() - 1);
                float finalY = last[1];
                if (face.type == 4) finalY = face.top
                        + (topSide ? .45f : .55f) * (face.bottom - face.top);
                path.add(Math.max(last[0], face.tip), finalY);
            }
            out.boundaries.add(new Boundary(face, path, topSide));
            if (face.type == 9) {
                // The channel's other wall is the track shifted by the channel width, down for the
                // top side and up for the bottom side. Example: width 2 and sy 10 give +20 pixels.
                float channel = (topSide ? 1 : -1) * face.channelWidth * face.sy;
                Path channelPath = new Path(true, MILL);
                for (float[] point : path.points) channelPath.add(point[0], point[1]);
                for (int i = path.points.size() - 1; i >= 0; i--) {
                    float[] point = path.points.get(i);
                    // The offset wall is clamped to the blade rows, and the note records that
                    // clamping changed a point by more than 0.01 pixel.
                    float raw = point[1] + channel;
                    float clipped = Math.max(face.top, Math.min(face.bottom, raw));
                    if (Math.abs(raw - clipped) > .01f)
                        out.note = UiTranslations.t("Канал показан условно; его ширина ограничена краем лезвия.");
                    channelPath.add(point[0], clipped);
                }
                // A run that starts at the leftmost position gets a rounded left end from the
                // offset wall back to the track's first point.
                if (start == 0) {
                    roundedRoot(channelPath, path.points.get(0), channel, face);
                }
                out.paths.add(channelPath);
            } else if (face.type == 3 || face.type == 4) {
                // White polygon from the track to 3 pixels beyond the cut edge, clamped to the
                // image, which blanks the cut-away material; the open track is added after it.
                Path hole = new Path(true, 0xffffffff);
                for (float[] point : path.points) hole.add(point[0], point[1]);
                float outside = topSide ? Math.max(0, face.top - 3)
                        : Math.min(outHeight(face), face.bottom + 3);
                hole.add(path.points.get(path.points.size() - 1)[0], outside)
                        .add(path.points.get(0)[0], outside);
                out.paths.add(hole);
                out.paths.add(path);
            } else {
                // The groove runs from the track to the blade's middle row at the last column and
                // then back toward the first point.
                Path groove = new Path(true, MILL);
                for (float[] point : path.points) groove.add(point[0], point[1]);
                float center = (face.top + face.bottom) / 2;
                groove.add(path.points.get(path.points.size() - 1)[0], center);
                float[] first = path.points.get(0);
                if (start == 0) {
                    float pixelsPerUnit = Math.abs((face.x[1] - face.x[0])
                            / (face.spaces[1] - face.spaces[0]));
                    // For a run starting at the leftmost position, the groove returns along the
                    // middle row to a point 350 spacing units left of the first cut, clamped to
                    // the root. It then curves up through control point (controlX, first row),
                    // meeting the track level.
                    float controlX = Math.max(face.root, first[0] - 350 * pixelsPerUnit);
                    groove.add(controlX, center);
                    for (int i = 1; i <= 24; i++) {
                        float t = i / 24f;
                        float inverse = 1 - t;
                        groove.add((inverse * inverse + inverse * 2 * t) * controlX
                                        + t * t * first[0],
                                inverse * inverse * center
                                        + (inverse * 2 * t + t * t) * first[1]);
                    }
                } else groove.add(first[0], center);
                out.paths.add(groove);
            }
            start = end + 1;
        }
    }

    static float outHeight(Face face) { return face.pixelHeight - 1; }

    /**
     * Appends a quadratic curve that closes a channel at its left end. It starts at the wall
     * column on the offset row leftY, bulges left toward a point 220 spacing units before the
     * wall, and ends at the wall point on the track.
     */
    static void roundedRoot(Path path, float[] wall, float depthOffset, Face face) {
        float leftY = Math.max(face.top, Math.min(face.bottom, wall[1] + depthOffset));
        float pixelsPerUnit = Math.abs((face.x[1] - face.x[0])
                / (face.spaces[1] - face.spaces[0]));
        float controlX = Math.max(face.root, wall[0] - 220 * pixelsPerUnit);
        for (int i = 1; i <= 24; i++) {
            float t = i / 24f;
            float inverse = 1 - t;
            path.add(inverse * inverse * wall[0] + 2 * inverse * t * controlX
                            + t * t * wall[0],
                    inverse * inverse * leftY
                            + 2 * inverse * t * ((wall[1] + leftY) / 2) + t * t * wall[1]);
        }
    }

    /**
     * Finds the blade's end columns by scanning outward from the outermost labelled columns for
     * columns with at least two dark pixels in the blade rows. A scan stops after four non-blade
     * columns in a row. Example: columns 40 down to 37 dark and 36 to 33 light give root 37.
     */
    static float[] bladeExtent(CutProfile.Pixels pixels, Face face) {
        int startX = Math.max(0, (int) Math.floor(Math.min(face.x[0], face.x[face.count - 1])));
        int endX = Math.min(pixels.width() - 1,
                (int) Math.ceil(Math.max(face.x[0], face.x[face.count - 1])));
        int root = startX;
        int tip = endX;
        int gaps = 0;
        for (int x = startX; x >= 0; x--) {
            if (bladeColumn(pixels, face, x)) { root = x; gaps = 0; }
            else if (++gaps > 3) break;
        }
        gaps = 0;
        for (int x = endX; x < pixels.width(); x++) {
            if (bladeColumn(pixels, face, x)) { tip = x; gaps = 0; }
            else if (++gaps > 3) break;
        }
        return new float[] { root, tip };
    }

    /**
     * A column counts as blade when at least two pixels from one row above top to one row below
     * bottom are dark.
     */
    static boolean bladeColumn(CutProfile.Pixels pixels, Face face, int x) {
        int count = 0;
        for (int y = Math.max(0, (int) face.top - 1); y <= Math.min(pixels.height() - 1,
                (int) face.bottom + 1); y++) {
            if (CutProfile.dark(pixels.color(x, y))) count++;
        }
        return count >= 2;
    }

    /**
     * Draws each known dimple as a 64-point ellipse centred on the AxisOrigin row, clipped to the
     * blade rows. A dimple whose depth reaches the full thickness is skipped.
     */
    static void dimples(CutProfile.Outline out, Face face, float[] depths) {
        float axisY = CutProfile.value(face.data, "AxisOrigin", 0);
        float thickness = number(face.data, "BladeThickness");
        // The dimple axis must lie within the blade width; otherwise the whole outline fails.
        if (axisY < 0 || axisY > face.width) {
            out.unavailable = UiTranslations.t("Ось лунок выходит за ширину лезвия.");
            return;
        }
        for (int i = 0; i < face.count; i++) {
            if (!finite(depths[i])) continue;
            float remaining = thickness - depths[i];
            // The radius is half the flat plus tan(angle/2) times the remaining thickness.
            // Example: flat 1, angle 90, thickness 3 and depth 1 give 0.5 + 1 * 2 = 2.5 units.
            float radius = face.flat[i] / 2
                    + (float) Math.tan(Math.toRadians(
                    CutProfile.value(face.data, "CutAngles", i) / 2)) * remaining;
            if (remaining <= 0) continue;
            float y = face.top + axisY * face.sy;
            Path dot = new Path(true, MILL);
            for (int angle = 0; angle < 64; angle++) {
                double a = Math.PI * 2 * angle / 64;
                // Horizontal points go through map so that they follow the spacing scale, and
                // vertical points are scaled by sy.
                dot.add(face.map(face.spaces[i] + radius * (float) Math.cos(a)),
                        y + (float) Math.sin(a) * radius * face.sy);
            }
            clipY(dot, face.top, true);
            clipY(dot, face.bottom, false);
            out.paths.add(dot);
            out.stations.add(new Station(face.axis, i, face.x[i], y, depths[i], true));
        }
    }

    /**
     * Clips a closed polygon against one horizontal line, walking the edges from the last vertex.
     * Each edge that crosses the line adds an intersection point, and only vertices on the kept
     * side survive. Example: limit 100 keeping larger rows, and edge (0,90) to (10,110) gives t =
     * 0.5, then (5,100) and then (10,110).
     */
    static void clipY(Path path, float limit, boolean keepGreater) {
        if (path.points.isEmpty()) return;
        List<float[]> clipped = new ArrayList<>();
        float[] last = path.points.get(path.points.size() - 1);
        boolean inside = keepGreater ? last[1] >= limit : last[1] <= limit;
        for (float[] point : path.points) {
            boolean nowInside = keepGreater ? point[1] >= limit : point[1] <= limit;
            if (nowInside != inside) {
                float t = (limit - last[1]) / (point[1] - last[1]);
                clipped.add(new float[] { last[0] + (point[0] - last[0]) * t, limit });
            }
            if (nowInside) clipped.add(point);
            last = point;
            inside = nowInside;
        }
        path.points.clear();
        path.points.addAll(clipped);
    }

    /**
     * Copies the face's calibration into a plain layout for edge cuts, and records for each image
     * column the first and last dark rows within two rows of the blade bounds. Columns with no
     * dark pixel stay NaN.
     */
    static CutProfile.Layout edgeLayout(CutProfile.Pixels pixels, Face face) {
        CutProfile.Layout layout = new CutProfile.Layout();
        layout.pixels = pixels;
        layout.axis = face.data;
        layout.centers = face.x;
        layout.spaces = face.spaces;
        layout.flats = face.flat;
        layout.angles = new float[face.count];
        layout.width = face.width;
        layout.top = face.top;
        layout.bottom = face.bottom;
        layout.scaleY = face.sy;
        layout.upper = face.upper;
        layout.lower = face.lower;
        for (int i = 0; i < face.count; i++) {
            layout.angles[i] = CutProfile.value(face.data, "CutAngles", i);
            // Поддерживаются только углы вырезов от 30° до 150°.
            if (layout.angles[i] < 30 || layout.angles[i] > 150
                    || !finite(layout.angles[i]))
                return null;
        }
        layout.edgeTop = new float[pixels.width()];
        layout.edgeBottom = new float[pixels.width()];
        Arrays.fill(layout.edgeTop, Float.NaN);
        Arrays.fill(layout.edgeBottom, Float.NaN);
        for (int x = 0; x < pixels.width(); x++)
            for (int y = (int) face.top - 2; y <= face.bottom + 2; y++) {
                if (y < 0 || y >= pixels.height() || !CutProfile.dark(pixels.color(x, y)))
                    continue;
                if (!finite(layout.edgeTop[x])) layout.edgeTop[x] = y;
                layout.edgeBottom[x] = y;
            }
        return layout;
    }

    /**
     * Each entry holds a column, a second value and a third value. A run of entries whose third
     * value is finite and differs from the second by more than 0.2 becomes a white fill and an
     * open line. The run is widened by one finite neighbour on each side, and the fill closes back
     * along the second values pushed 1.5 pixels outward.
     */
    static void edgePaths(CutProfile.Outline out, List<float[]> cuts, boolean topSide) {
        int start = 0;
        while (start < cuts.size()) {
            if (!changed(cuts.get(start))) { start++; continue; }
            int end = start;
            while (end + 1 < cuts.size() && changed(cuts.get(end + 1))) end++;
            int left = start > 0 && finite(cuts.get(start - 1)[2]) ? start - 1 : start;
            int right = end + 1 < cuts.size() && finite(cuts.get(end + 1)[2]) ? end + 1 : end;
            Path fill = new Path(true, 0xffffffff);
            Path line = new Path(false, 0);
            for (int i = left; i <= right; i++) {
                float[] cut = cuts.get(i);
                fill.add(cut[0], cut[2]);
                line.add(cut[0], cut[2]);
            }
            for (int i = right; i >= left; i--) {
                float[] cut = cuts.get(i);
                fill.add(cut[0], cut[1] + (topSide ? -1.5f : 1.5f));
            }
            out.paths.add(fill);
            out.paths.add(line);
            start = end + 1;
        }
    }

    static boolean changed(float[] cut) {
        return finite(cut[2]) && Math.abs(cut[2] - cut[1]) > .2f;
    }

    /**
     * Finds the blade's pixel rows from the coloured width dimension line next to this axis's
     * width label. A label naming this axis is used at once, otherwise the last unnamed label is
     * used, and dimple faces may fall back to axis A's label.
     */
    static float[] widthBounds(CutProfile.Pixels pixels, List<Map<String, String>> lines,
                               String letter, Face face) {
        Map<String, String> best = null;
        for (Map<String, String> overlay : lines) {
            if (!"BladeWidth".equals(overlay.get("DataType"))) continue;
            String source = DiagramLabels.str(overlay, "DataSource");
            if (source.equals(letter) || source.startsWith(letter + ".")) { best = overlay; break; }
            if (source.isEmpty()) best = overlay;
        }
        // Для лунок допускается подпись ширины оси A.
        if (best == null && face.type == 8)
            for (Map<String, String> overlay : lines)
                if ("BladeWidth".equals(overlay.get("DataType"))
                        && "A".equals(overlay.get("DataSource"))) { best = overlay; break; }
        if (best == null) return null;
        int anchorX = Math.round(number(best, "PosnX"));
        int anchorY = Math.round(number(best, "PosnY"));
        int bestLength = 0;
        int bestTop = 0, bestBottom = 0;
        // Scans the 37 columns centred on the label for vertical runs of dimension colour; a gap
        // of more than 6 rows ends a run, and the scan runs 7 rows past the image so a run at the
        // bottom edge still closes.
        for (int x = Math.max(0, anchorX - 18); x < Math.min(pixels.width(), anchorX + 19); x++) {
            int top = -1, last = -1, count = 0;
            for (int y = 0; y < pixels.height() + 7; y++) {
                if (y < pixels.height() && dimension(pixels.color(x, y))) {
                    if (top < 0) top = y;
                    last = y;
                    count++;
                }
                if (top >= 0 && y - last > 6) {
                    int length = last - top;
                    // Размерная линия должна проходить рядом с подписью ширины.
                    boolean commonSpan = top <= anchorY + 8 && last >= anchorY - 8;
                    // A run is kept when it passes within 8 rows of the label, is at least 20 rows
                    // long and is more than 72% coloured, and the longest such run wins. Example:
                    // rows 50 to 130 need at least 58 coloured pixels.
                    if (commonSpan && length >= 20 && count > length * .72f && length > bestLength) {
                        bestLength = length;
                        bestTop = top;
                        bestBottom = last;
                    }
                    top = -1;
                    count = 0;
                    last = -1;
                }
            }
        }
        if (bestLength == 0) return null;
        // The dimension line's ends are moved onto nearby dark blade rows, and the blade must span
        // at least 20 rows.
        float top = snapRow(pixels, face, bestTop);
        float bottom = snapRow(pixels, face, bestBottom);
        if (!finite(top) || !finite(bottom) || bottom - top < 20) return null;
        return new float[] { top, bottom };
    }

    /**
     * Returns the row within 4 rows of start that has the most dark pixels between the outermost
     * labelled columns; tied rows are averaged, so rows 10 and 11 give 10.5. It returns NaN unless
     * that row is more than 45% dark.
     */
    static float snapRow(CutProfile.Pixels pixels, Face face, int start) {
        float bestY = Float.NaN;
        int bestScore = 0;
        int ties = 0;
        int left = (int) Math.min(face.x[0], face.x[face.count - 1]);
        int right = (int) Math.max(face.x[0], face.x[face.count - 1]);
        for (int y = Math.max(0, start - 4); y <= Math.min(pixels.height() - 1, start + 4); y++) {
            int score = 0;
            for (int x = left; x <= right; x++)
                if (CutProfile.dark(pixels.color(x, y))) score++;
            if (score > bestScore) {
                bestScore = score;
                bestY = y;
                ties = 1;
            } else if (score == bestScore && score > 0) {
                bestY = (bestY * ties + y) / (ties + 1);
                ties++;
            }
        }
        return bestScore > (right - left) * .45f ? bestY : Float.NaN;
    }

    /**
     * Fallback for edge-cut faces: the blade top and bottom are the first and last rows between
     * the label rows that are more than 80% dark across the labelled span. The labels must lie at
     * least 25 rows apart, and the found rows at least 20 rows apart.
     */
    static float[] outlinedBounds(CutProfile.Pixels pixels, Face face,
                                  List<Float> lettersY) {
        float above = Collections.min(lettersY);
        float below = Collections.max(lettersY);
        if (below - above < 25) return null;
        int left = (int) Math.min(face.x[0], face.x[face.count - 1]);
        int right = (int) Math.max(face.x[0], face.x[face.count - 1]);
        int top = -1;
        int bottom = -1;
        for (int y = Math.max(0, (int) above); y < Math.min(pixels.height(), (int) below - 5); y++) {
            int dark = 0;
            for (int x = left; x <= right; x++)
                if (CutProfile.dark(pixels.color(x, y))) dark++;
            if (dark > (right - left) * .80f) {
                if (top < 0) top = y;
                bottom = y;
            }
        }
        if (top < 0 || bottom - top < 20) return null;
        return new float[] { top, bottom };
    }

    /**
     * Decides from which edge depths are drawn by locating the coloured depth mark under each
     * Depth label of a known symbol. It returns 1 when the marks share a top within 3 rows and
     * their bottoms spread by at least 4, -1 in the reverse case, and 0 when the result is
     * unclear.
     */
    static int depthDirection(CutProfile.Pixels pixels, List<Map<String, String>> lines,
                              String letter, Map<String, String> axis) {
        List<float[]> samples = new ArrayList<>();
        for (Map<String, String> overlay : lines) {
            if (!"Depth".equals(overlay.get("DataType"))) continue;
            String source = DiagramLabels.str(overlay, "DataSource");
            if (!source.startsWith(letter + ".")) continue;
            int symbol = DiagramLabels.index(axis, "Symbols",
                    DiagramLabels.str(overlay, "DataSource").substring(2));
            if (symbol < 0) continue;
            float value = CutProfile.value(axis, "Depths", symbol);
            if (!finite(value)) continue;
            int x = Math.round(number(overlay, "PosnX"));
            int run = 0, runTop = 0, runBottom = 0;
            // Searches 8 columns from one left of the label for the longest vertical run in depth
            // colour that is more than 80% filled, where a gap of more than 3 rows ends a run;
            // runs of at least 8 rows become samples.
            for (int sx = Math.max(0, x - 1); sx < Math.min(pixels.width(), x + 7); sx++) {
                int top = -1, last = -1, count = 0;
                for (int y = 0; y < pixels.height() + 4; y++) {
                    if (y < pixels.height() && depthColor(pixels.color(sx, y))) {
                        if (top < 0) top = y;
                        last = y;
                        count++;
                    }
                    if (top >= 0 && y - last > 3) {
                        int length = last - top;
                        if (length > run && count > length * .80f) {
                            run = length;
                            runTop = top;
                            runBottom = last;
                        }
                        top = -1;
                        last = -1;
                        count = 0;
                    }
                }
            }
            if (run >= 8) samples.add(new float[] { value, runTop, runBottom });
        }
        // At least two marks are needed to compare their ends.
        if (samples.size() < 2) return 0;
        float minTop = Float.MAX_VALUE, maxTop = -Float.MAX_VALUE;
        float minBottom = Float.MAX_VALUE, maxBottom = -Float.MAX_VALUE;
        for (float[] sample : samples) {
            minTop = Math.min(minTop, sample[1]);
            maxTop = Math.max(maxTop, sample[1]);
            minBottom = Math.min(minBottom, sample[2]);
            maxBottom = Math.max(maxBottom, sample[2]);
        }
        if (maxTop - minTop <= 3 && maxBottom - minBottom >= 4) return 1;
        if (maxBottom - minBottom <= 3 && maxTop - minTop >= 4) return -1;
        return 0;
    }

    /** Ширина канала из карточки Xhorse, иначе условная ширина по умолчанию. */
    static float channelWidth(Map<String, String> card) {
        // Cards that are not measured use the fixed default width; a measured card's width must
        // appear in the supported list, and an unsupported width gives NaN, which calibrate
        // rejects.
        if (!measuredChannel(card)) return 300f;
        int width = integer(card, "XhorseChannelWidth");
        return supportedChannelWidth(width) ? width : Float.NaN;
    }

    /** Допустимые значения ширины канала. */
    static boolean supportedChannelWidth(int width) {
        switch (width) {
            case 200:
            case 210:
            case 230:
            case 235:
            case 250:
            case 255:
            case 260:
            case 265:
            case 270:
            case 280:
            case 290:
            case 300:
            case 305:
            case 310:
            case 315:
            case 320:
            case 330:
            case 350:
            case 360:
            case 370:
                return true;
            default:
                return false;
        }
    }

    /**
     * A measured card has preview flag 1, a positive source id, CardID equal to 9000000 plus that
     * id, and a card number made of the fixed two-letter prefix and the id padded to five digits.
     * Example: id 42 needs CardID 9000042 and a number ending in "00042".
     */
    static boolean measuredCard(Map<String, String> card) {
        int source = integer(card, "XhorseSourceCardID");
        return integer(card, "XhorsePreviewProfile") == 1 && source > 0
                && integer(card, "CardID") == 9000000 + source
                && DiagramLabels.str(card, "ICCardNumber")
                .equals(String.format(Locale.ROOT, "XH%05d", source));
    }

    static boolean measuredChannel(Map<String, String> card) {
        return integer(card, "KeyType") == 9
                && measuredCard(card);
    }

    /**
     * The channel width is treated as confirmed for measured channel cards and for card numbers
     * 909 and 1309; any other card gets the explanation note.
     */
    static boolean verifiedChannel(Map<String, String> card) {
        String identifier = DiagramLabels.str(card, "ICCardNumber");
        return measuredChannel(card)
                || identifier.equals("909") || identifier.equals("1309");
    }

    /**
     * Matches pure-looking green, blue or magenta, the colours accepted for dimension lines: the
     * dominant channels must be above 100 and the others below 80.
     */
    static boolean dimension(int color) {
        int r = color >> 16 & 255;
        int g = color >> 8 & 255;
        int b = color & 255;
        return g > 100 && r < 80 && b < 80
                || b > 100 && r < 80 && g < 80
                || r > 100 && b > 100 && g < 80;
    }

    /**
     * Matches green or magenta depth marks, with looser limits than dimension.
     */
    static boolean depthColor(int color) {
        int r = color >> 16 & 255;
        int g = color >> 8 & 255;
        int b = color & 255;
        return g > 140 && r < 130 && b < 130 || r > 140 && b > 140 && g < 130;
    }

    /**
     * Reads a card value as an integer, passing 0 to DiagramLabels.number as its fallback
     * argument.
     */
    static int integer(Map<String, String> values, String key) {
        return DiagramLabels.number(DiagramLabels.str(values, key), 0);
    }

    /**
     * Reads a card value as a float through CutProfile.parse; callers check the result with finite
     * or positive.
     */
    static float number(Map<String, String> values, String key) {
        return CutProfile.parse(DiagramLabels.str(values, key));
    }

    static boolean finite(float value) { return CutProfile.finite(value); }

    /**
     * True only for finite values above zero, so NaN, infinities, zero and negatives all fail.
     */
    static boolean positive(float value) { return finite(value) && value > 0; }
}
