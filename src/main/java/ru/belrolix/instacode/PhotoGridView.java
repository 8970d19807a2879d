/*
 * Shows a photo under a fixed reference drawing and handles touch in two modes. While calibrating,
 * one finger drags the photo, two fingers pinch and rotate it, and a double tap resets it;
 * otherwise touches select positions and drag depth points along the axes. Board coordinates come
 * from the reference frame, and fit() and the offsets scale them uniformly and centre them in the
 * view. The placement maps the bitmap into board space, and each gesture or adjust() call that
 * alters it goes through changed(), which rebuilds the grid, reports the saved state and redraws.
 * Touch is ignored until image() has supplied a bitmap and a placement.
 */
package ru.belrolix.instacode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class PhotoGridView extends View {
    /**
     * Callbacks to the owner: a chosen axis and position, the symbol nearest a dragged depth, and
     * the saved placement after each alignment change. selected has an empty default, so
     * implementers may ignore it.
     */
    interface Listener {
        default void selected(int axis, int point) { }
        void measured(int axis, int point, char symbol);
        void placementChanged(float[] placement);
    }

    private final Listener listener;
    /**
     * Shared by drawScene and drawDetail; each pass resets it before setting style, so stroke,
     * alignment or shadow from a previous pass do not carry over.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector gestures;

    Bitmap bitmap;
    PhotoReference reference;
    PhotoBoard board;
    PhotoProfile.Axis axis;
    PhotoProfile.Grid grid;
    PhotoPlacement placement;
    String[] patterns;
    /**
     * Cuts for the active axis: the character at index i is the symbol for position i. Positions
     * past the end count as unassigned.
     */
    String pattern = "";
    String referencePattern = "";
    /**
     * Alpha for the reference overlay drawn over the photo; without a photo the reference is drawn
     * at 255 instead.
     */
    int referenceOpacity = 185;
    /**
     * True means gestures move the photo; false means they select and measure points.
     */
    boolean calibrating = true;
    int selected;
    int activeAxis;

    /**
     * Axis and position of the point grabbed on ACTION_DOWN; -1 means none, and both are cleared
     * again on up or cancel.
     */
    private int dragPosition = -1;
    private int dragAxis = -1;
    /**
     * Previous single-finger position or two-finger midpoint, in screen pixels; downX and downY
     * keep the first touch for the 5dp slop test.
     */
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /**
     * A lastSpan of 0 means there is no pinch baseline, so scaling waits until rebase records one.
     */
    private float lastSpan;
    private float lastAngle;
    /**
     * multi turns true once a second pointer joins the gesture; moved turns true past the slop or
     * on any multi-touch. Either one stops the lift from counting as a tap.
     */
    private boolean multi;
    private boolean moved;

    PhotoGridView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setFocusable(true);
        setBackgroundColor(0xFF111923);
        setContentDescription(UiTranslations.t(
                "Рисунок InstaCode закреплён. Для совмещения перемещайте фото одним пальцем, меняйте масштаб и поворачивайте двумя. Пропорции фото сохраняются. В режиме чтения коснитесь позиции для выбора. Перетаскивайте точку по глубине или используйте стрелки под фото. Под фото доступны точные кнопки."));
        // onDown returns true so the detector keeps getting the event stream; a double tap resets
        // the photo only while calibrating.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onDoubleTap(MotionEvent e) {
                if (calibrating) resetPlacement();
                return true;
            }
        });
    }

    float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Board size comes from the reference frame and falls back to 1200x800 without a reference or
     * frame, so the scaling maths always has a size.
     */
    float boardWidth() {
        PhotoReference.Frame frame = reference == null ? null : reference.frame();
        return frame == null ? 1200f : frame.width;
    }

    float boardHeight() {
        PhotoReference.Frame frame = reference == null ? null : reference.frame();
        return frame == null ? 800f : frame.height;
    }

    /**
     * Uniform scale that letterboxes the board. For a 600x600 view and a 1200x800 board: min(0.5,
     * 0.75) = 0.5, giving a 600x400 image with offsetY (600-400)/2 = 100 and offsetX 0. Before
     * layout the width is 0, so this returns 0, which is why drawing and touch check fit() <= 0.
     */
    float fit() {
        return Math.min(getWidth() / boardWidth(), getHeight() / boardHeight());
    }

    float offsetX() {
        return (getWidth() - boardWidth() * fit()) / 2f;
    }

    float offsetY() {
        return (getHeight() - boardHeight() * fit()) / 2f;
    }

    /**
     * Inverse of screen(). Continuing the example, screen (300, 300) gives ((300-0)/0.5,
     * (300-100)/0.5) = (600, 400), the board centre.
     */
    float[] world(float screenX, float screenY) {
        float scale = fit();
        return new float[]{(screenX - offsetX()) / scale, (screenY - offsetY()) / scale};
    }

    float[] screen(float[] point) {
        return new float[]{offsetX() + point[0] * fit(), offsetY() + point[1] * fit()};
    }

    void setReference(PhotoReference reference, String pattern, int opacity) {
        this.reference = reference;
        this.referencePattern = pattern;
        this.referenceOpacity = opacity;
        updateGrid();
        invalidate();
    }

    /**
     * With a board, the reference becomes board.source, axis and pattern are taken at activeAxis,
     * and all patterns are joined with ';' for the overlay; activeAxis must index both patterns
     * and the profile axes. With a null board only the fields are stored.
     */
    void setBoard(PhotoBoard board, String[] patterns, int activeAxis, int opacity) {
        this.board = board;
        this.patterns = patterns;
        this.activeAxis = activeAxis;
        if (board != null) {
            reference = board.source;
            axis = board.profile.axes.get(activeAxis);
            pattern = patterns[activeAxis];
            referencePattern = TextUtils.join(";", patterns);
        }
        referenceOpacity = opacity;
        updateGrid();
        invalidate();
    }

    /**
     * axis, fixedGrid, axisCount and cuts switch between board mode and single-axis mode. In
     * single-axis mode the index is ignored and axisCount is 1, so the loops visit only index 0.
     */
    PhotoProfile.Axis axis(int index) {
        return board == null ? axis : board.profile.axes.get(index);
    }

    PhotoProfile.Grid fixedGrid(int index) {
        return board == null ? (reference != null && reference.frame() != null
                ? reference.frame().grid : null) : board.grid(index);
    }

    int axisCount() {
        return board == null ? 1 : board.grids.length;
    }

    String cuts(int index) {
        return board == null ? pattern : patterns[index];
    }

    /**
     * The placement takes the board size as it stands at this call, so a reference set later does
     * not resize it. placementState is passed through to PhotoPlacement; resetPlacement passes
     * null.
     */
    void image(Bitmap bitmap, PhotoProfile.Axis axis, float[] placementState, String pattern) {
        this.bitmap = bitmap;
        this.axis = axis;
        this.pattern = pattern;
        placement = bitmap == null ? null : new PhotoPlacement(boardWidth(), boardHeight(),
                bitmap.getWidth(), bitmap.getHeight(), placementState);
        updateGrid();
        invalidate();
    }

    float[] savePlacement() {
        return placement == null ? null : placement.save();
    }

    /**
     * Maps the three fixed grid points of the active axis (six floats as x,y pairs) from board
     * space into bitmap-local coordinates through placement.inverse. grid stays null without a
     * placement or a fixed grid.
     */
    void updateGrid() {
        PhotoProfile.Grid fixed = fixedGrid(activeAxis);
        grid = null;
        if (placement == null || fixed == null) return;

        float[] p = new float[6];
        for (int point = 0; point < 3; point++) {
            float[] local = placement.inverse(fixed.p[point * 2], fixed.p[point * 2 + 1]);
            p[point * 2] = local[0];
            p[point * 2 + 1] = local[1];
        }
        grid = new PhotoProfile.Grid(p);
    }

    /**
     * The grid is rebuilt before the listener gets the saved state, and the redraw comes last.
     */
    void changed() {
        updateGrid();
        listener.placementChanged(savePlacement());
        invalidate();
    }

    void resetPlacement() {
        if (bitmap == null || !isEnabled() || !calibrating) return;
        placement = new PhotoPlacement(boardWidth(), boardHeight(), bitmap.getWidth(), bitmap.getHeight(), null);
        changed();
    }

    /**
     * Scales by factor and turns by turn with the placement's own x,y as the anchor, then moves by
     * dx,dy in board units. It uses the same guards as resetPlacement.
     */
    void adjust(float dx, float dy, float factor, float turn) {
        if (placement == null || !calibrating || !isEnabled()) return;
        placement.change(factor, turn, placement.x, placement.y);
        placement.move(dx, dy);
        changed();
    }

    /**
     * There are three cases. Without a photo, the reference is drawn on white at full opacity, or
     * previewed if it has no frame. With neither a photo nor a reference, a centred hint is shown.
     * With a photo, the scene is drawn in board units.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            if (reference != null) {
                PhotoReference.Frame frame = reference.frame();
                if (frame != null) {
                    canvas.drawColor(Color.WHITE);
                    canvas.save();
                    canvas.translate(offsetX(), offsetY());
                    canvas.scale(fit(), fit());
                    reference.draw(canvas, frame.grid, 255, referencePattern);
                    canvas.restore();
                } else {
                    reference.preview(canvas, getWidth(), getHeight(), referencePattern);
                }
                return;
            }

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xFFB0BED1);
            // The size follows the user's font scale, and Math.max(1, …) keeps the layout width
            // positive on a narrow or unlaid view.
            textPaint.setTextSize(dp(16) * getResources().getConfiguration().fontScale);
            String text = UiTranslations.t("Снимите или выберите фото ключа");
            StaticLayout label = StaticLayout.Builder.obtain(text, 0, text.length(),
                    textPaint, Math.max(1, getWidth() - (int) dp(32))).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            canvas.save();
            canvas.translate(dp(16), (getHeight() - label.getHeight()) / 2f);
            label.draw(canvas);
            canvas.restore();
            return;
        }
        if (placement == null) return;

        canvas.save();
        canvas.translate(offsetX(), offsetY());
        canvas.scale(fit(), fit());
        drawScene(canvas, fit(), false);
        canvas.restore();
    }

    float pointDepth(int position) {
        return pointDepth(activeAxis, position);
    }

    /**
     * A position past the end of the cuts, or a symbol whose depth is not finite, falls back to
     * the depth of the highest symbol, so unassigned points still have a place. For example, with
     * cuts "31" position 2 gives NaN and takes that fallback.
     */
    float pointDepth(int axisIndex, int position) {
        PhotoProfile.Axis row = axis(axisIndex);
        String cuts = cuts(axisIndex);
        float depth = position < cuts.length() ? row.depth(cuts.charAt(position)) : Float.NaN;
        return Float.isFinite(depth) ? depth : row.depth(row.highestSymbol());
    }

    /**
     * Board-space location of the selected point: the fraction along the axis and the depth
     * divided by axis.width give the grid coordinates. It returns null when the axis is
     * unsupported or a grid is missing, and drawDetail uses it as the zoom focus.
     */
    float[] selectedPoint() {
        PhotoProfile.Grid fixed = fixedGrid(activeAxis);
        if (fixed == null || axis == null || !axis.supported()) return null;
        return fixed.point(axis.fraction(selected), pointDepth(selected) / axis.width);
    }

    boolean containsDepth(int position, char symbol) {
        return containsDepth(activeAxis, position, symbol);
    }

    /**
     * Maps the board point for symbol at position back through the placement and tests it against
     * the bitmap with half-open bounds [0, width) and [0, height). Missing data, a bad position or
     * a non-finite depth gives false.
     */
    boolean containsDepth(int axisIndex, int position, char symbol) {
        PhotoProfile.Grid fixed = fixedGrid(axisIndex);
        PhotoProfile.Axis row = axis(axisIndex);
        if (fixed == null || placement == null || bitmap == null || row == null
                || position < 0 || position >= row.count || !Float.isFinite(row.depth(symbol))) {
            return false;
        }
        float[] fixedPoint = fixed.point(row.fraction(position), row.depth(symbol) / row.width);
        float[] source = placement.inverse(fixedPoint[0], fixedPoint[1]);
        return source[0] >= 0 && source[1] >= 0
                && source[0] < bitmap.getWidth()
                && source[1] < bitmap.getHeight();
    }

    /**
     * The caller has already applied the board-to-canvas transform, and zoom is the total
     * board-to-pixel scale, so sizes are divided by zoom to keep them constant on screen. The
     * bitmap is drawn centred on placement.x,y, rotated by angle degrees and scaled.
     */
    private void drawScene(Canvas canvas, float zoom, boolean detail) {
        canvas.save();
        canvas.translate(placement.x, placement.y);
        canvas.rotate(placement.angle);
        canvas.scale(placement.scale, placement.scale);
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
        canvas.restore();

        PhotoReference.Frame frame = reference == null ? null : reference.frame();
        // Without a frame or an axis, only the photo is shown.
        if (frame == null || axis == null) return;

        reference.draw(canvas, frame.grid, referenceOpacity, referencePattern);
        for (int axisIndex = 0; axisIndex < axisCount(); axisIndex++) {
            PhotoProfile.Grid grid = fixedGrid(axisIndex);
            PhotoProfile.Axis row = axis(axisIndex);
            if (grid == null || row == null || !row.supported()) continue;
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            // For each depth, the board's guide (x1,y1,x2,y2) is used when present; otherwise the
            // grid line is extended 6% past both ends. Each line is drawn twice, a wide dark one
            // under a thin coloured one for contrast, and the active axis is tinted differently.
            for (int depthIndex = 0; depthIndex < row.depths.length; depthIndex++) {
                float[] guide = board == null ? null : board.guide(axisIndex, depthIndex);
                float[] start = guide == null ? grid.point(-.06f, row.depths[depthIndex] / row.width)
                        : new float[]{guide[0], guide[1]};
                float[] end = guide == null ? grid.point(1.06f, row.depths[depthIndex] / row.width)
                        : new float[]{guide[2], guide[3]};
                paint.setStrokeWidth(dp(1.4f) / zoom);
                paint.setColor(0x88111923);
                canvas.drawLine(start[0], start[1], end[0], end[1], paint);
                paint.setStrokeWidth(dp(.65f) / zoom);
                paint.setColor(axisIndex == activeAxis ? 0xBFFFF0BF : 0x99ABC9FF);
                canvas.drawLine(start[0], start[1], end[0], end[1], paint);
            }

            // Points appear only outside calibration. Assigned depths are filled and fallback
            // depths are outlined.
            if (!calibrating) {
                float dotRadius = dp(6) / zoom;
                String positions = cuts(axisIndex);
                for (int position = 0; position < row.count; position++) {
                    float[] point = grid.point(row.fraction(position), pointDepth(axisIndex, position) / row.width);
                    boolean assigned = position < positions.length()
                            && Float.isFinite(row.depth(positions.charAt(position)));
                    boolean activePoint = axisIndex == activeAxis && position == selected;
                    paint.reset();
                    paint.setAntiAlias(true);
                    paint.setColor(0xFF111923);
                    canvas.drawCircle(point[0], point[1], dotRadius + dp(2) / zoom, paint);
                    paint.setColor(activePoint ? 0xFFFFDF99 : 0xFFABC9FF);
                    paint.setStyle(assigned ? Paint.Style.FILL : Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(2) / zoom);
                    canvas.drawCircle(point[0], point[1], dotRadius, paint);
                    if (activePoint) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(dp(1) / zoom);
                        canvas.drawCircle(point[0], point[1], dotRadius + dp(5) / zoom, paint);
                    }
                    // Labels are skipped in the magnifier. Elsewhere they appear for the active
                    // point, or when the on-screen spacing per position reaches 35dp: a grid 700
                    // long at zoom 0.5 with 10 positions gives 35px, which is enough at density 1.
                    if (!detail && (activePoint || grid.length() * zoom / row.count >= dp(35))) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                        paint.setTextSize(dp(12) * getResources().getConfiguration().fontScale / zoom);
                        // The label goes 26dp below the point when the grid's third point lies
                        // lower than its first, and 17dp above it otherwise.
                        float labelY = point[1] + (grid.p[5] > grid.p[1] ? dp(26) : -dp(17)) / zoom;
                        String label = axisCount() > 1
                                ? (char) ('A' + axisIndex) + Integer.toString(position + 1)
                                : Integer.toString(position + 1);
                        float width = paint.measureText(label) / 2 + dp(4) / zoom;
                        paint.setColor(0xFF111923);
                        canvas.drawRect(point[0] - width, labelY - dp(12) / zoom,
                                point[0] + width, labelY + dp(3) / zoom, paint);
                        paint.setColor(activePoint ? 0xFFFFDF99 : Color.WHITE);
                        canvas.drawText(label, point[0], labelY, paint);
                    }
                }
            }
        }
    }

    /**
     * Renders a magnifier centred on the selected point at zoom fit()*magnification. The order is
     * to move to the canvas centre, scale, then shift the focus to the origin. It then adds a
     * caption and crosshair ticks from 12 to 21dp off centre, which leaves the point itself
     * uncovered.
     */
    void drawDetail(Canvas canvas, int width, int height, float magnification) {
        canvas.drawColor(0xFF111923);
        float[] focus = selectedPoint();
        if (bitmap == null || placement == null || focus == null || fit() <= 0) return;
        float zoom = fit() * magnification;
        canvas.save();
        canvas.translate(width / 2f, height / 2f);
        canvas.scale(zoom, zoom);
        canvas.translate(-focus[0], -focus[1]);
        drawScene(canvas, zoom, true);
        canvas.restore();

        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFDF99);
        paint.setStrokeWidth(dp(1));
        float centerX = width / 2f;
        float centerY = height / 2f;
        paint.setTextSize(dp(13) * getResources().getConfiguration().fontScale);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(dp(2), 0, dp(1), Color.BLACK);
        // Gives the axis letter, the 1-based point number and the magnification truncated to an
        // int.
        canvas.drawText((char) ('A' + activeAxis) + UiTranslations.t(" - точка ") + (selected + 1)
                + " - ×" + (int) (magnification), dp(8), dp(20), paint);
        paint.clearShadowLayer();
        paint.setColor(0xFFFFDF99);
        canvas.drawLine(centerX - dp(21), centerY, centerX - dp(12), centerY, paint);
        canvas.drawLine(centerX + dp(12), centerY, centerX + dp(21), centerY, paint);
        canvas.drawLine(centerX, centerY - dp(21), centerX, centerY - dp(12), paint);
        canvas.drawLine(centerX, centerY + dp(12), centerX, centerY + dp(21), paint);
    }

    /**
     * Resets the gesture baseline to the current pointers. With two fingers it stores their
     * midpoint, their distance and the angle in degrees of the line from pointer 0 to pointer 1.
     * With one finger the span is 0, so no pinch is applied until two fingers are seen again.
     */
    private void rebase(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            lastX = (event.getX(0) + event.getX(1)) / 2f;
            lastY = (event.getY(0) + event.getY(1)) / 2f;
            lastSpan = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
            lastAngle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
                    event.getX(1) - event.getX(0)));
        } else {
            lastX = event.getX();
            lastY = event.getY();
            lastSpan = 0;
        }
    }

    /**
     * Moves in board coordinates are ignored if they fall outside the photo. Otherwise u[1] is the
     * normalised depth, accepted within a 3% margin, and the nearest symbol to u[1]*width is
     * reported: u[1] = 0.5 with width 4 looks up 2.0.
     */
    private void measure(float screenX, float screenY, int axisIndex, int position) {
        PhotoProfile.Grid fixed = fixedGrid(axisIndex);
        PhotoProfile.Axis row = axis(axisIndex);
        if (fixed == null || row == null) return;
        float[] fixedPoint = world(screenX, screenY);
        float[] source = placement.inverse(fixedPoint[0], fixedPoint[1]);
        if (source[0] < 0 || source[1] < 0 || source[0] >= bitmap.getWidth() || source[1] >= bitmap.getHeight()) return;
        float[] u = fixed.inverse(fixedPoint[0], fixedPoint[1]);
        if (u[1] >= -.03f && u[1] <= 1.03f) {
            listener.measured(axisIndex, position, row.nearestSymbol(u[1] * row.width));
            invalidate();
        }
    }

    /**
     * The detector sees every event first so a double tap can be caught while the rest of the
     * gesture is handled here.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || placement == null || !isEnabled() || fit() <= 0) return false;
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            lastX = downX = event.getX();
            lastY = downY = event.getY();
            multi = moved = false;
            dragAxis = -1;
            dragPosition = -1;
            lastSpan = 0;
            // A 24dp grab radius, narrowed to each closer hit so the nearest point wins; ties keep
            // the first found.
            float limit = dp(24);
            if (!calibrating) {
                for (int axisIndex = 0; axisIndex < axisCount(); axisIndex++) {
                    PhotoProfile.Grid grid = fixedGrid(axisIndex);
                    PhotoProfile.Axis row = axis(axisIndex);
                    if (grid == null || row == null || !row.supported()) continue;
                    for (int position = 0; position < row.count; position++) {
                        float[] point = screen(grid.point(row.fraction(position),
                                pointDepth(axisIndex, position) / row.width));
                        float distance = (float) Math.hypot(point[0] - event.getX(), point[1] - event.getY());
                        if (distance < limit) {
                            dragAxis = axisIndex;
                            dragPosition = position;
                            limit = distance;
                        }
                    }
                }
            }
            // Pressing on a point selects it at once, before any move.
            if (dragPosition >= 0) {
                selected = dragPosition;
                listener.selected(dragAxis, dragPosition);
                invalidate();
            }
            return true;
        }

        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            multi = moved = true;
            rebase(event);
            return true;
        }
        // The baseline moves to the other of the first two pointers and the span is cleared, so
        // the next move does not jump.
        if (action == MotionEvent.ACTION_POINTER_UP) {
            multi = moved = true;
            lastSpan = 0;
            int kept = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(kept);
            lastY = event.getY(kept);
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // 5dp slop separates a drag from a tap.
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > dp(5)) moved = true;
            if (calibrating) {
                if (event.getPointerCount() > 1) {
                    float centerX = (event.getX(0) + event.getX(1)) / 2f;
                    float centerY = (event.getY(0) + event.getY(1)) / 2f;
                    float span = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                    float angle = (float) Math.toDegrees(Math.atan2(
                            event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
                    // Scaling and turning need both spans above 12dp, which avoids huge ratios
                    // from fingers nearly touching. The anchor is the previous midpoint in board
                    // units, and the midpoint shift is divided by fit() to become board units.
                    if (lastSpan > dp(12) && span > dp(12)) {
                        float[] anchor = world(lastX, lastY);
                        placement.change(span / lastSpan,
                                PhotoPlacement.wrap(angle - lastAngle), anchor[0], anchor[1]);
                        placement.move((centerX - lastX) / fit(), (centerY - lastY) / fit());
                        changed();
                    }
                    moved = multi = true;
                    rebase(event);
                } else if (moved) {
                    placement.move((event.getX() - lastX) / fit(), (event.getY() - lastY) / fit());
                    lastX = event.getX();
                    lastY = event.getY();
                    changed();
                }
            } else if (dragPosition >= 0 && moved && !multi) {
                measure(event.getX(), event.getY(), dragAxis, dragPosition);
            }
            return true;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            // A still, single-finger tap in reading mode selects the grabbed point. Otherwise it
            // selects the nearest position on the active axis if the tap falls within 6% along the
            // grid and 3% in depth.
            if (action == MotionEvent.ACTION_UP && !calibrating && !moved && !multi) {
                if (dragPosition >= 0) {
                    selected = dragPosition;
                    listener.selected(dragAxis, dragPosition);
                } else {
                    PhotoProfile.Grid fixed = fixedGrid(activeAxis);
                    if (fixed != null && axis != null) {
                        float[] fixedPoint = world(event.getX(), event.getY());
                        float[] local = fixed.inverse(fixedPoint[0], fixedPoint[1]);
                        if (local[0] >= -.06f && local[0] <= 1.06f &&
                                local[1] >= -.03f && local[1] <= 1.03f) {
                            selected = axis.nearestPosition(local[0]);
                            listener.selected(activeAxis, selected);
                        }
                    }
                }
                invalidate();
                performClick();
            }
            // Cleared for the next gesture, whether it ends in up or cancel.
            dragAxis = -1;
            dragPosition = -1;
            return true;
        }
        return true;
    }

    /**
     * Called on taps for accessibility and always reports the click as handled.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
