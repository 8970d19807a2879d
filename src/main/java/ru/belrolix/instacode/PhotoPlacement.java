/*
 * Stores where an image sits on a board as a centre point, a scale in board units per image pixel
 * and an angle in degrees. point maps an image pixel onto the board and inverse maps it back. move
 * shifts the placement and change rescales and rotates it. save and the constructor carry the
 * placement as four floats.
 */
package ru.belrolix.instacode;

final class PhotoPlacement {
    float x, y, scale, angle;
    private final float baseScale;
    private final int imageWidth, imageHeight;

    PhotoPlacement(float boardWidth, float boardHeight, int imageWidth, int imageHeight, float[] saved) {
        this.imageWidth = imageWidth; this.imageHeight = imageHeight;
        // Fits the whole image with a 10% margin: a 2000x1000 image on a 1000x800 board gives
        // min(0.5, 0.8) * 0.9 = 0.45.
        baseScale = Math.min(boardWidth / imageWidth, boardHeight / imageHeight) * .90f;
        x = boardWidth / 2f; y = boardHeight / 2f; scale = baseScale; angle = 0;
        if (valid(saved)) {
            x = saved[0]; y = saved[1];
            // Saved scale is clamped to the range that change uses, 2% to 6400% of the fitted
            // scale.
            scale = Math.max(baseScale * .02f, Math.min(baseScale * 64f, saved[2]));
            angle = wrap(saved[3]);
        }
    }

    static boolean valid(float[] value) {
        if (value == null || value.length != 4) return false;
        for (float number : value) if (!Float.isFinite(number)) return false;
        return value[2] > 0 && Math.abs(value[0]) < 10_000_000f && Math.abs(value[1]) < 10_000_000f;
    }

    static float wrap(float value) {
        // Java % keeps the sign, so 540 gives 180 and -190 gives -190 + 360 = 170.
        float result = value % 360f;
        return result > 180f ? result - 360f : result < -180f ? result + 360f : result;
    }

    float[] save() { return new float[]{x, y, scale, angle}; }
    float percent() { return scale / baseScale * 100f; }

    float[] point(float sourceX, float sourceY) {
        // The offset from the image centre is scaled, rotated by angle, then placed at x, y;
        // inverse undoes these steps in reverse order.
        double radians = Math.toRadians(angle); float dx = (sourceX - imageWidth / 2f) * scale, dy = (sourceY - imageHeight / 2f) * scale;
        return new float[]{x + (float) (dx * Math.cos(radians) - dy * Math.sin(radians)),
                y + (float) (dx * Math.sin(radians) + dy * Math.cos(radians))};
    }

    float[] inverse(float screenX, float screenY) {
        double radians = Math.toRadians(angle); float dx = screenX - x, dy = screenY - y;
        return new float[]{imageWidth / 2f + (float) (dx * Math.cos(radians) + dy * Math.sin(radians)) / scale,
                imageHeight / 2f + (float) (-dx * Math.sin(radians) + dy * Math.cos(radians)) / scale};
    }

    void move(float dx, float dy) {
        // Non-finite steps are ignored, and the centre is held inside ±9,999,999 so a saved
        // placement still passes valid().
        if (Float.isFinite(dx) && Float.isFinite(dy)) { x = Math.max(-9_999_999f, Math.min(9_999_999f, x + dx)); y = Math.max(-9_999_999f, Math.min(9_999_999f, y + dy)); }
    }

    /** Keeps the picture point under a gesture anchor fixed through scale/rotation. */
    void change(float gestureScale, float gestureAngle, float anchorX, float anchorY) {
        if (!Float.isFinite(gestureScale) || gestureScale <= 0 || !Float.isFinite(gestureAngle)) return;
        // The image point under the anchor is found before scale and angle change; after the
        // change the placement is moved so that point returns to the anchor.
        float[] source = inverse(anchorX, anchorY);
        scale = Math.max(baseScale * .02f, Math.min(baseScale * 64f, scale * gestureScale));
        angle = wrap(angle + gestureAngle);
        float[] after = point(source[0], source[1]); move(anchorX - after[0], anchorY - after[1]);
    }
}
