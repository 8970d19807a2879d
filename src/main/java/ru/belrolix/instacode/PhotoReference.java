/*
 * Overlays a reference drawing of a key onto a measured photo. The constructor calibrates the
 * drawing's pixels against the selected side's cut data. This gives the x positions of the cut
 * centres and the y rows of zero and full depth. physicalFraction turns a drawing x into a 0–1
 * position between the first and last cut. render draws the drawing plus text annotations for a
 * cut pattern into a cached bitmap whose white paper is made transparent. frame, draw and preview
 * all call render first and rely on the bounds it fixes on its first call.
 */
package ru.belrolix.instacode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class PhotoReference {
    final Bitmap original;
    final String asset;
    final List<Map<String,String>> overlays, axes;
    final Map<String,String> card;
    final int series, axisIndex;
    /**
     * Cut-centre x positions in drawing pixels, in the drawing's own order, which may run right to
     * left; null when calibration did not succeed.
     */
    final float[] centers;
    /**
     * Drawing y of zero depth and of full blade width; which of the two is larger depends on
     * whether the calibrated side is an upper or a lower one.
     */
    final float zeroY, fullY;
    /**
     * Empty when the drawing can be used, otherwise the message to show instead.
     */
    final String unavailable;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Cached rendered bitmap, the pattern it shows, and its bounds in drawing coordinates; the
     * bounds are set on the first render only.
     */
    private Bitmap ink;
    private String renderedPattern;
    private float left, top, right, bottom;
    private Frame frame;

    PhotoReference(Bitmap image, String imageAsset, List<Map<String,String>> rows,
                   List<Map<String,String>> cardAxes, Map<String,String> card,
                   int seriesId, int selectedAxis) {
        original = image;
        asset = imageAsset;
        overlays = rows;
        axes = cardAxes;
        this.card = card;
        series = seriesId;
        axisIndex = selectedAxis;
        Map<String,String> axis = cardAxes.get(selectedAxis);
        // Calibration works on a copy, so the key-type rewrite below leaves the card kept in
        // this.card unchanged.
        Map<String,String> calibrationCard = new HashMap<>(card);
        int keyType = ReferenceDb.num(axis, "KeyType");
        // Key type 2 is calibrated as key type 1 for the selected side.
        if (keyType == 2) calibrationCard.put("KeyType", "1");
        List<Map<String,String>> calibrationOverlays = rows;
        // When the selected side shares side A's blade width but has no blade
        // width row of its own, reuse the first blade width row for this side.
        if (keyType == 2 && selectedAxis > 0
                && ReferenceDb.str(axis, "BladeWidth").equals(
                        ReferenceDb.str(cardAxes.get(0), "BladeWidth"))) {
            // AxisNo 1 gives side letter A, 2 gives B, and so on.
            String side = String.valueOf((char) ('A' + ReferenceDb.num(axis, "AxisNo") - 1));
            boolean own = false;
            // A blade width row with an empty DataSource, or one whose DataSource starts with this
            // side's letter, counts as the side's own.
            for (Map<String,String> row : rows)
                if ("BladeWidth".equals(row.get("DataType")) && (
                        ReferenceDb.str(row, "DataSource").isEmpty()
                        || ReferenceDb.str(row, "DataSource").startsWith(side))) {
                    own = true;
                }
            // The row list is copied before adding, so the caller's overlays stay unchanged; only
            // the first blade width row is cloned and relabelled with this side's letter.
            if (!own) {
                calibrationOverlays = new ArrayList<>(rows);
                for (Map<String,String> row : rows)
                    if ("BladeWidth".equals(row.get("DataType"))) {
                        Map<String,String> shared = new HashMap<>(row);
                        shared.put("DataSource", side);
                        calibrationOverlays.add(shared);
                        break;
                    }
            }
        }
        // Calibration reads pixels directly from the drawing bitmap and is given only the selected
        // axis.
        CutProfile.Layout layout = CutProfile.calibrate(new CutProfile.Pixels() {
            @Override public int width() { return original.getWidth(); }
            @Override public int height() { return original.getHeight(); }
            @Override public int color(int x, int y) { return original.getPixel(x, y); }
        }, calibrationOverlays, java.util.Collections.singletonList(axis), calibrationCard);
        String reason = layout.unavailable;
        float[] centerX = null;
        float zero = 0f, full = 0f;
        if (layout.supported()) {
            if (layout instanceof SurfaceProfile) {
                SurfaceProfile.Face face = ((SurfaceProfile) layout).faces.get(0);
                centerX = face.x.clone();
                zero = face.ordinate(0, face.upper);
                full = face.ordinate(face.width, face.upper);
            } else {
                centerX = layout.centers.clone();
                // Upper sides are measured from the bottom edge towards the top,
                // lower sides from the top edge towards the bottom.
                zero = layout.upper ? layout.bottom : layout.top;
                full = layout.upper ? layout.top : layout.bottom;
            }
            // The scale is rejected with fewer than two centres, since physicalFraction needs at
            // least one segment, or when zero and full depth lie under 3 pixels apart.
            if (centerX.length < 2 || !Float.isFinite(zero)
                    || !Float.isFinite(full) || Math.abs(full - zero) < 3f) {
                reason = UiTranslations.t(
                        "На исходном рисунке не определена шкала выбранной стороны.");
            }
        }
        this.centers = centerX;
        zeroY = zero;
        fullY = full;
        unavailable = reason;
    }

    /**
     * Callers check this before any method that indexes centers.
     */
    boolean supported() { return unavailable.isEmpty() && centers != null; }

    /**
     * Finds the segment between neighbouring centres that holds pixelX, interpolates the Spaces
     * values linearly inside it, and normalises so the first centre gives 0 and the last gives 1.
     * Points outside use the end segments, so results below 0 or above 1 occur. Example: centers
     * 100, 200, 300 with Spaces 0, 2, 6 and pixelX 250 picks segment 1, gives 2 + 4 × 50/100 = 4,
     * and returns 4/6 ≈ 0.67.
     */
    float physicalFraction(float pixelX) {
        Map<String,String> axis = axes.get(axisIndex);
        int segment = 0;
        // When the centres run right to left, the search uses the reversed comparison.
        boolean ascending = centers[centers.length - 1] > centers[0];
        while (segment < centers.length - 2
                && (ascending ? pixelX > centers[segment + 1] : pixelX < centers[segment + 1])) {
            segment++;
        }
        float firstValue = CutProfile.value(axis, "Spaces", 0);
        float lastValue = CutProfile.value(axis, "Spaces", centers.length - 1);
        return (CutProfile.value(axis, "Spaces", segment) +
                (CutProfile.value(axis, "Spaces", segment + 1)
                        - CutProfile.value(axis, "Spaces", segment))
                        * (pixelX - centers[segment])
                        / (centers[segment + 1] - centers[segment])
                - firstValue) / (lastValue - firstValue);
    }

    void render(String pattern) {
        // Rendering is skipped when the cached bitmap already shows this pattern.
        if (ink != null && Objects.equals(renderedPattern, pattern)) return;
        List<DiagramView.Annotation> items =
                new ReferenceDb().annotations(overlays, axes, card, pattern, series);
        float padding = 8f;
        // Bounds start as the whole drawing and grow to cover annotations placed outside it.
        float minX = 0, minY = 0, maxX = original.getWidth(), maxY = original.getHeight();
        for (DiagramView.Annotation item : items) {
            int style = item.bold ? (item.italic ? Typeface.BOLD_ITALIC : Typeface.BOLD)
                    : (item.italic ? Typeface.ITALIC : Typeface.NORMAL);
            item.face = Typeface.create("sans-serif", style);
            paint.setTypeface(item.face);
            paint.setTextSize(item.size * 4f / 3f);
            item.width = paint.measureText(item.text);
            item.left = item.horizontal.equals("R") ? -item.width
                    : item.horizontal.equals("C") ? -item.width / 2f : 0f;
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // The baseline sits above the anchor by the descent, so the text box ends exactly at
            // the anchor y and top is negative.
            item.baseline = -metrics.descent;
            item.top = item.baseline + metrics.ascent;
            // rotate(90) maps the text direction onto +y and the negative top onto +x, hence x -
            // top for maxX and y + left for minY.
            if (item.angle == 270) { // drawn rotated, so width runs along y
                minX = Math.min(minX, item.x);
                maxX = Math.max(maxX, item.x - item.top);
                minY = Math.min(minY, item.y + item.left);
                maxY = Math.max(maxY, item.y + item.left + item.width);
            } else {
                minX = Math.min(minX, item.x + item.left);
                maxX = Math.max(maxX, item.x + item.left + item.width);
                minY = Math.min(minY, item.y + item.top);
                maxY = Math.max(maxY, item.y);
            }
        }
        // Bounds are fixed by the first render, so frame(), draw and preview keep one coordinate
        // system across all patterns.
        if (ink == null) {
            left = (float) Math.floor(minX) - padding;
            top = (float) Math.floor(minY) - padding;
            right = (float) Math.ceil(maxX) + padding;
            bottom = (float) Math.ceil(maxY) + padding;
        }
        int width = Math.round(right - left), height = Math.round(bottom - top);
        // The pixel count is computed as long so the check itself cannot overflow int; above 16
        // million pixels the render is refused.
        if ((long) width * height > 16_000_000L) {
            throw new IllegalArgumentException(UiTranslations.t(
                    "Слишком большой исходный рисунок."));
        }
        Bitmap rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rendered);
        canvas.drawColor(Color.WHITE);
        // Shifts drawing coordinates so that (left, top) lands on the bitmap's origin.
        canvas.translate(-left, -top);
        // reset clears the text settings left over from measuring, and the flags must be set again
        // after it.
        paint.reset(); paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(original, 0, 0, paint);
        for (DiagramView.Annotation item : items) {
            canvas.save();
            canvas.translate(item.x, item.y);
            canvas.rotate(item.angle == 270 ? 90 : item.angle);
            paint.setTextSize(item.size * 4f / 3f);
            paint.setTypeface(item.face);
            paint.setUnderlineText(item.underline);
            paint.setTextAlign(Paint.Align.LEFT);
            // The white box hides drawing lines behind the text; after removePaper the box area
            // becomes transparent rather than white.
            if (!item.transparent) {
                paint.setColor(Color.WHITE);
                canvas.drawRect(item.left - 1, item.top, item.left + item.width + 1, 0, paint);
            }
            paint.setColor(item.color);
            canvas.drawText(item.text, item.left, item.baseline, paint);
            canvas.restore();
        }
        int[] pixels = new int[width * height];
        rendered.getPixels(pixels, 0, width, 0, 0, width, height);
        // Every pixel goes through removePaper, so the cached ink is transparent wherever the
        // result was white.
        for (int i = 0; i < pixels.length; i++) pixels[i] = removePaper(pixels[i]);
        rendered.setPixels(pixels, 0, width, 0, 0, width, height);
        // The previous bitmap is recycled only after the new one has replaced it.
        Bitmap old = ink;
        ink = rendered;
        renderedPattern = pattern;
        if (old != null) old.recycle();
    }

    // Turns white paper transparent: the lightest channel gives the paper
    // share, the rest is rescaled to the remaining alpha.
    static int removePaper(int color) {
        // Example: (255, 100, 100) has paper 100 and alpha 155 and becomes (155, 255, 0, 0), which
        // drawn over white gives back (255, 100, 100). Pure white gives alpha 0 and returns before
        // any division.
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        int paper = Math.min(red, Math.min(green, blue));
        int alpha = 255 - paper;
        if (alpha == 0) return Color.TRANSPARENT;
        return Color.argb(alpha,
                (red - paper) * 255 / alpha,
                (green - paper) * 255 / alpha,
                (blue - paper) * 255 / alpha);
    }

    /**
     * The result is cached, and null is returned for an unsupported drawing. Rendering with an
     * unknown-cuts pattern fixes the bitmap bounds before they are converted. The bitmap's left
     * and right edges go through physicalFraction, and its top and bottom through the zero-to-full
     * depth scale. A pad of 6% of the larger of length and depth is added on each side. The grid
     * holds the physical origin, the end of the cut span and the full-depth point, each shifted by
     * -minX and -minY.
     */
    Frame frame() {
        if (frame != null) return frame;
        if (!supported()) return null;
        StringBuilder pattern = new StringBuilder();
        for (Map<String,String> axis : axes) {
            if (pattern.length() > 0) pattern.append(';');
            // Axes are joined with ';' in the card's axis order.
            pattern.append(PhotoProfile.unknown(ReferenceDb.num(axis, "NoOfCuts")));
        }
        render(pattern.toString());
        Map<String,String> axis = axes.get(axisIndex);
        float length = Math.abs(CutProfile.value(axis, "Spaces", centers.length - 1)
                - CutProfile.value(axis, "Spaces", 0));
        float depth = CutProfile.parse(ReferenceDb.str(axis, "BladeWidth"));
        // The signs keep the drawing's direction: a right-to-left drawing, or one whose full depth
        // lies above zero depth, gives negative physical coordinates before the shift.
        float xSign = centers[centers.length - 1] > centers[0] ? 1f : -1f;
        float ySign = fullY > zeroY ? 1f : -1f;
        float x0 = physicalFraction(left) * xSign * length;
        float x1 = physicalFraction(right) * xSign * length;
        float y0 = (top - zeroY) * ySign / (fullY - zeroY) * depth;
        float y1 = (bottom - zeroY) * ySign / (fullY - zeroY) * depth;
        float pad = Math.max(length, depth) * .06f;
        float minX = Math.min(x0, x1) - pad, minY = Math.min(y0, y1) - pad;
        return frame = new Frame(Math.abs(x1 - x0) + pad * 2f, Math.abs(y1 - y0) + pad * 2f,
                new PhotoProfile.Grid(new float[]{
                -minX, -minY,
                xSign * length - minX, -minY,
                -minX, ySign * depth - minY
        }));
    }

    /**
     * Nothing is drawn when the drawing is unsupported or the grid is missing or invalid. Each
     * slice is mapped by three point pairs: zero depth at both slice ends, and full depth at its
     * left end. These go to the grid's points at the matching physical fractions, and the result
     * is clipped to the slice.
     */
    void draw(Canvas canvas, PhotoProfile.Grid grid, int alpha, String pattern) {
        if (!supported() || grid == null || !grid.valid()) return;
        render(pattern);
        // Each span between neighbouring cut centres is mapped with its own
        // affine transform, so the scale follows the physical spacing.
        java.util.TreeSet<Float> cuts = new java.util.TreeSet<>();
        cuts.add(left); cuts.add(right);
        for (float center : centers)
            if (center > left && center < right) cuts.add(center);
        Float previous = null;
        paint.reset(); paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Alpha is clamped to 0..255 and applies to every slice.
        paint.setAlpha(Math.max(0, Math.min(255, alpha)));
        for (Float currentObject : cuts) {
            float current = currentObject;
            // The first position only opens the first slice.
            if (previous == null) { previous = current; continue; }
            float a = previous;
            float b = current;
            previous = current;
            float ua = physicalFraction(a), ub = physicalFraction(b);
            float[] lowerA = grid.point(ua, 0), lowerB = grid.point(ub, 0);
            float[] upperA = grid.point(ua, 1);
            Matrix matrix = new Matrix();
            matrix.setPolyToPoly(new float[]{a, zeroY, b, zeroY, a, fullY}, 0,
                    new float[]{lowerA[0], lowerA[1], lowerB[0], lowerB[1],
                            upperA[0], upperA[1]}, 0, 3);
            canvas.save();
            canvas.concat(matrix);
            canvas.clipRect(a, top, b, bottom);
            canvas.drawBitmap(ink, left, top, paint);
            canvas.restore();
        }
    }

    /**
     * Fits the whole rendered bitmap into width × height while keeping its aspect ratio, centres
     * it, and paints white behind the transparent ink.
     */
    void preview(Canvas canvas, int width, int height, String pattern) {
        render(pattern);
        float scale = Math.min(width / (right - left), height / (bottom - top));
        canvas.save();
        canvas.translate((width - (right - left) * scale) / 2f,
                (height - (bottom - top) * scale) / 2f);
        canvas.scale(scale, scale);
        canvas.translate(-left, -top);
        paint.reset(); paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, right, bottom, paint);
        canvas.drawBitmap(ink, left, top, paint);
        canvas.restore();
    }

    /**
     * Size of the frame in physical units and its grid of reference points, as built by frame().
     */
    static final class Frame {
        final float width, height;
        final PhotoProfile.Grid grid;
        Frame(float width, float height, PhotoProfile.Grid grid) {
            this.width = width; this.height = height; this.grid = grid;
        }
    }
}
