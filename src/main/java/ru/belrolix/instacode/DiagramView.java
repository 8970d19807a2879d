/*
 * Shows a diagram bitmap with text labels on top, scaled to fit the view, and with optional pinch,
 * double-tap and drag zoom. After configureCuts it also draws a cut outline over the picture and
 * keeps cut-value labels in step with the current bitting string. The constructor measures every
 * label to find the content bounds. fit() times zoom, plus offsetX and offsetY, maps content
 * coordinates to screen pixels, and onDraw, pickPosition and the viewport save and restore all
 * share that one mapping. Position picking calls positionListener directly, so editPositions must
 * be called before touches can select anything.
 */
package ru.belrolix.instacode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;
import java.util.Map;

final class DiagramView extends View {
    private final ScaleGestureDetector scaling;
    private final GestureDetector gestures;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Bitmap bitmap;
    final List<Annotation> annotations;
    CutProfile.Layout cutLayout;
    CutProfile.Outline cutOutline;
    String bitting = "";
    /**
     * zoom stays between 1 and 8, as changeZoom and onSizeChanged enforce; offsetX and offsetY are
     * the screen position of the content's top-left corner.
     */
    private float zoom = 1, offsetX, offsetY, touchX, touchY, lastX, lastY;
    /**
     * Held until onSizeChanged, because fit() depends on a view size that is still zero before
     * layout; it is cleared once applied.
     */
    private float[] restoredViewport;
    /**
     * The union of the bitmap rectangle and every label box, in bitmap pixels, with an 8-pixel
     * margin on each side.
     */
    final float contentLeft, contentTop, contentWidth, contentHeight;
    private List<Map<String, String>> cutAxes;
    private Map<String, String> cutCard;
    private Bitmap coloredGuides;
    private int cutSeries;
    int displayHeightLimit = Integer.MAX_VALUE;
    /**
     * -1 means nothing is selected; they are compared against the pair returned by positionOf.
     */
    private int selectedAxis = -1, selectedPosition = -1;
    private int selectionColor = 0xFF245BB5;
    private boolean zoomable;
    private PositionListener positionListener;

    interface PositionListener { void selected(int axis, int position); }

    static class Annotation {
        String text, source, horizontal, vertical;
        boolean bold, italic, underline, transparent, cutValue;
        float x, y, left, top, width, baseline, size;
        int angle, color;
        Typeface face;
    }

    DiagramView(Context context, Bitmap bitmap, List<Annotation> annotations) {
        super(context);
        this.bitmap = bitmap;
        this.annotations = annotations;
        setBackgroundColor(Color.WHITE);
        // The bounds start as the bitmap rectangle from the origin, so the whole bitmap is always
        // inside the content.
        float minX=0,minY=0,maxX=bitmap.getWidth(),maxY=bitmap.getHeight();
        for (Annotation a : annotations) {
            a.face = Typeface.create("sans-serif", a.bold?(a.italic?Typeface.BOLD_ITALIC:Typeface.BOLD):(a.italic?Typeface.ITALIC:Typeface.NORMAL));
            paint.setTypeface(a.face);
            // Text size is scaled by 4/3 here, in updateBitting and in onDraw alike, so measured
            // widths match what is drawn.
            paint.setTextSize(a.size*4f/3f);
            a.width = paint.measureText(a.text);
            // Offset of the text start from the anchor x: "R" right-aligns and "C" centres, so a
            // width of 30 gives -30 or -15; any other value starts at the anchor.
            a.left = a.horizontal.equals("R")?-a.width:a.horizontal.equals("C")?-a.width/2f:0;
            Paint.FontMetrics f = paint.getFontMetrics();
            a.baseline = -f.descent;
            // The baseline is raised by the descent so the text box ends at local y 0; with ascent
            // -12 and descent 3, the baseline is -3 and the top is -15.
            a.top = a.baseline + f.ascent;
            // onDraw rotates 270-degree labels by +90, which maps local (x, y) to (-y, x): the
            // width runs down from a.y+left and the height runs right from a.x to a.x-top. Any
            // other angle is bounded as if unrotated.
            if (a.angle == 270) { minX=Math.min(minX,a.x); maxX=Math.max(maxX,a.x-a.top); minY=Math.min(minY,a.y+a.left); maxY=Math.max(maxY,a.y+a.left+a.width); }
            else { minX=Math.min(minX,a.x+a.left); maxX=Math.max(maxX,a.x+a.left+a.width); minY=Math.min(minY,a.y+a.top); maxY=Math.max(maxY,a.y); }
        }
        // The margin is 8 on each side, hence +16 on width and height.
        contentLeft=minX-8; contentTop=minY-8; contentWidth=maxX-minX+16; contentHeight=maxY-minY+16;
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Zooming about the gesture focus keeps the point between the fingers fixed on screen.
            @Override public boolean onScale(ScaleGestureDetector detector) { changeZoom(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY()); return true; }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) { performClick(); return true; }
            // A double tap toggles between zoom 1 and zoom 3, centred on the tap.
            @Override public boolean onDoubleTap(MotionEvent event) { changeZoom(zoom > 1 ? 1 : 3, event.getX(), event.getY()); return true; }
        });
    }
    void enableZoom() { zoomable = true; }
    void configureCuts(List<Map<String, String>> graphics, List<Map<String, String>> axes, Map<String, String> card, String bitting, int series) {
        // coloredGuides is cleared first so an overlay from an earlier configuration is not drawn
        // if the new layout is unsupported.
        cutAxes = axes; cutCard = card; cutSeries = series; coloredGuides = null;
        // Calibration reads the diagram's pixels through this adapter over the bitmap.
        cutLayout = CutProfile.calibrate(new CutProfile.Pixels() {
            @Override public int width() { return bitmap.getWidth(); }
            @Override public int height() { return bitmap.getHeight(); }
            @Override public int color(int x, int y) { return bitmap.getPixel(x, y); }
        }, graphics, axes, card);
        if (cutLayout.supported()) {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height]; bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // keep only saturated (coloured) pixels, drop greys
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i], max = Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c))), min = Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
                // A channel spread under 65 counts as grey: (120,120,120) gives 0 and is dropped,
                // while (200,40,40) gives 160 and is kept. onDraw paints this layer after the
                // white edge masks, so coloured guide lines stay visible over the outline.
                if (max - min < 65) pixels[i] = Color.TRANSPARENT;
            }
            coloredGuides = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
        // Reapplies the incoming bitting to the new layout and refreshes the labels and
        // description.
        updateBitting(bitting);
    }
    void updateBitting(String value) {
        bitting = value == null ? "" : value;
        // Before configureCuts the value is only stored; labels, description and redraw are
        // skipped.
        if (cutLayout == null) return;
        cutOutline = cutLayout.outline(bitting);
        for (Annotation a : annotations) if (a.cutValue) {
            a.text = DiagramLabels.resolve("CutValue", a.source, cutAxes, cutCard, bitting, cutSeries);
            // Only the width and alignment offset are remeasured; the content bounds from the
            // constructor stay as they were.
            paint.setTypeface(a.face); paint.setTextSize(a.size*4f/3f); a.width = paint.measureText(a.text);
            a.left = a.horizontal.equals("R")?-a.width:a.horizontal.equals("C")?-a.width/2f:0;
        }
        // Semicolons in the bitting are replaced with spaces for the spoken description.
        setContentDescription(UiTranslations.t("Схема карточки ") + DiagramLabels.str(cutCard, "ICCardNumber") + (bitting.isEmpty() ? "" : UiTranslations.t(". Нарезка: ") + bitting.replace(';', ' ')));
        invalidate();
    }
    /**
     * An empty string means the outline can be drawn; onDraw draws the overlay only in that case.
     */
    String cutStatus() { return cutOutline == null ? "" : cutOutline.unavailable; }
    void editPositions(PositionListener listener, int color) { positionListener = listener; selectionColor = color; setClickable(true); }
    void selectPosition(int axis, int position) { selectedAxis = axis; selectedPosition = position; invalidate(); }
    int[] positionOf(Annotation a) {
        if (!a.cutValue || cutAxes == null) return null;
        // The source reads "<axis letter>.<symbol>": "B.3" gives axis 2 and symbol "3"; an empty
        // source or empty first part means axis 1.
        String[] ids = a.source.split("\\.", -1); int axisNo = ids.length == 0 || ids[0].isEmpty() ? 1 : ids[0].charAt(0) - 'A' + 1;
        // The first axis whose AxisNo matches decides the result; later axes are never tried.
        for (int i = 0; i < cutAxes.size(); i++) if (DiagramLabels.number(DiagramLabels.str(cutAxes.get(i), "AxisNo"), 0) == axisNo) {
            Map<String, String> axis = cutAxes.get(i); String symbol = ids.length > 1 ? ids[1] : "1";
            int position = DiagramLabels.index(axis, "SpaceSymbols", symbol);
            // When the axis has no SpaceSymbols, the symbol is read as a 1-based number, so "3"
            // becomes position 2.
            if (position < 0 && DiagramLabels.str(axis, "SpaceSymbols").isEmpty()) position = DiagramLabels.number(symbol, 0) - 1;
            // Positions outside 0 to NoOfCuts-1 give null, so labels pointing past the cut count
            // cannot be selected.
            return position >= 0 && position < DiagramLabels.number(DiagramLabels.str(axis, "NoOfCuts"), 0) ? new int[]{i, position} : null;
        }
        return null;
    }
    boolean hasPositionCoordinates() { for (Annotation a : annotations) if (positionOf(a) != null) return true; return false; }
    float[] positionCenter(Annotation a) {
        // The centre of the label box in its own frame (half the width along x, halfway between
        // top and 0 along y), rotated by the same angle onDraw uses.
        float dx=a.left+a.width/2f, dy=a.top/2f; double r=Math.toRadians(a.angle==270?90.0:a.angle);
        return new float[]{a.x+(float)(dx*Math.cos(r)-dy*Math.sin(r)), a.y+(float)(dx*Math.sin(r)+dy*Math.cos(r))};
    }
    boolean pickPosition(float screenX, float screenY) {
        // Scale is zero before layout, so nothing can be picked until the view has a size.
        float scale=fit()*zoom; if (scale<=0) return false; int[] best=null; float bestDistance=Float.MAX_VALUE;
        // Label centres are mapped to the screen exactly as onDraw maps them, and squared
        // distances are compared to find the nearest one.
        for (Annotation a : annotations) { int[] p=positionOf(a); if (p==null) continue; float[] c=positionCenter(a); float dx=(c[0]-contentLeft)*scale+offsetX-screenX, dy=(c[1]-contentTop)*scale+offsetY-screenY, d=dx*dx+dy*dy; if (d<bestDistance) { bestDistance=d; best=p; } }
        // The nearest label must lie within 32 dp of the touch; otherwise nothing is selected.
        float limit=32*getResources().getDisplayMetrics().density; if (best==null || bestDistance>limit*limit) return false; positionListener.selected(best[0], best[1]); return true;
    }
    float[] saveViewport() {
        float scale=fit()*zoom;
        // Before layout this falls back to zoom 1 centred on the content.
        if (scale<=0) return new float[]{1,.5f,.5f};
        // Stores zoom plus the view centre as a fraction of the scaled content, so it can be
        // restored at another size: width 400, offsetX -200 and scaled width 800 give
        // (200+200)/800 = 0.5.
        return new float[]{zoom,(getWidth()/2f-offsetX)/(contentWidth*scale),(getHeight()/2f-offsetY)/(contentHeight*scale)};
    }
    void restoreViewport(float[] saved) {
        if (saved != null && saved.length == 3) restoredViewport = saved.clone();
    }
    /**
     * The largest uniform scale at which the whole content fits; it is 0 while the view has no
     * size.
     */
    float fit() { return Math.min(getWidth()/contentWidth,getHeight()/contentHeight); }
    void changeZoom(float requested, float focusX, float focusY) {
        // Offsets scale about the focus point so it stays put: going from zoom 1 to 2 at focus 100
        // with offset 0 gives 100-100*2 = -100.
        float next = Math.max(1, Math.min(8, requested)), ratio = next / zoom;
        offsetX = focusX - (focusX - offsetX) * ratio;
        offsetY = focusY - (focusY - offsetY) * ratio;
        zoom = next; clamp(); invalidate();
    }
    void clamp() {
        float width = contentWidth * fit() * zoom, height = contentHeight * fit() * zoom;
        // Content narrower than the view is centred; wider content keeps its offset between
        // width-scaled and 0, so no empty gap appears at an edge.
        offsetX = width <= getWidth() ? (getWidth()-width)/2 : Math.min(0,Math.max(getWidth()-width,offsetX));
        offsetY = height <= getHeight() ? (getHeight()-height)/2 : Math.min(0,Math.max(getHeight()-height,offsetY));
    }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // The wanted height follows the content's aspect ratio, capped by displayHeightLimit.
        int width = MeasureSpec.getSize(widthSpec); int wanted = Math.min(displayHeightLimit, Math.round(width * contentHeight / contentWidth));
        setMeasuredDimension(width, resolveSize(wanted, heightSpec));
    }
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (restoredViewport != null) {
            // The saved fractions become offsets using the new size's fit(), reversing
            // saveViewport.
            zoom = Math.max(1, Math.min(8, restoredViewport[0])); offsetX = width/2f-restoredViewport[1]*contentWidth*fit()*zoom; offsetY = height/2f-restoredViewport[2]*contentHeight*fit()*zoom; restoredViewport=null;
        }
        // clamp runs on every resize, because fit(), and with it the valid offsets, changes.
        clamp();
    }
    @Override protected void onDraw(Canvas canvas) {
        // Offset, then scale, then shift by the content origin, so drawing coordinates equal
        // bitmap pixels.
        super.onDraw(canvas); canvas.save(); canvas.translate(offsetX,offsetY); canvas.scale(fit()*zoom,fit()*zoom); canvas.translate(-contentLeft,-contentTop);
        // The paint is reset because the drawing helpers leave stroke style, width and colour set
        // on it.
        paint.reset(); paint.setFlags(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); canvas.drawBitmap(bitmap,0,0,paint);
        // Order matters: the edge masks cover the printed outline, the surfaces go on top, and the
        // saturated guides come last.
        if (cutOutline != null && cutOutline.unavailable.isEmpty()) {
            drawEdge(canvas, cutOutline.top, true);
            drawEdge(canvas, cutOutline.bottom, false);
            drawSurfaces(canvas);
            if (coloredGuides != null) { paint.reset(); paint.setFlags(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); canvas.drawBitmap(coloredGuides,0,0,paint); }
        }
        // FILL is set again because drawSurfacePath or drawEdge may have left the paint in STROKE
        // style.
        paint.setStyle(Paint.Style.FILL);
        for (Annotation a : annotations) {
            canvas.save(); canvas.translate(a.x,a.y); canvas.rotate(a.angle==270?90:a.angle);
            paint.setTextSize(a.size*4f/3f); paint.setTypeface(a.face); paint.setUnderlineText(a.underline); paint.setTextAlign(Paint.Align.LEFT);
            // The white box spans top to 0 with one pixel of padding left and right, hiding the
            // picture behind the text.
            if (!a.transparent) { paint.setColor(Color.WHITE); canvas.drawRect(a.left-1,a.top,a.left+a.width+1,0,paint); }
            // Labels are highlighted only while position editing is active.
            int[] position=positionOf(a); boolean selected=positionListener!=null && position!=null && position[0]==selectedAxis && position[1]==selectedPosition;
            if (selected) { paint.setColor(selectionColor); canvas.drawRoundRect(a.left-3,a.top-3,a.left+a.width+3,3,2,2,paint); }
            paint.setColor(selected ? Color.WHITE : a.color); canvas.drawText(a.text,a.left,a.baseline,paint); canvas.restore();
        }
        canvas.restore();
    }
    /**
     * Needs at least one point; drawSurfaces skips empty paths before calling it.
     */
    Path surfacePath(SurfaceProfile.Path source) { Path path = new Path(); float[] first = source.points.get(0); path.moveTo(first[0], first[1]); for (int i=1;i<source.points.size();i++){ float[] point=source.points.get(i); path.lineTo(point[0],point[1]); } if (source.closed) path.close(); return path; }
    void drawSurfaces(Canvas canvas) {
        Path milled = new Path();
        for (SurfaceProfile.Path surface : cutOutline.paths) {
            if (surface.points.isEmpty()) continue;
            Path path = surfacePath(surface);
            // Closed mill surfaces are merged into one union so overlapping cuts draw as one shape
            // with one outline, painted after all other surfaces.
            if (surface.closed && surface.fill == SurfaceProfile.MILL) {
                milled.op(path, Path.Op.UNION);
                continue;
            }
            drawSurfacePath(canvas, path, surface.fill);
        }
        if (!milled.isEmpty()) drawSurfacePath(canvas, milled, SurfaceProfile.MILL);
    }
    void drawSurfacePath(Canvas canvas, Path path, int fill) {
        paint.reset(); paint.setAntiAlias(true);
        // A transparent fill draws only the outline, and a white fill draws no outline.
        if (fill != Color.TRANSPARENT) { paint.setStyle(Paint.Style.FILL); paint.setColor(fill); canvas.drawPath(path, paint); }
        if (fill != Color.WHITE) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(SurfaceProfile.INK); canvas.drawPath(path, paint); }
    }
    void drawEdge(Canvas canvas, List<float[]> points, boolean top) {
        // The mask reaches 1.5 pixels past the original edge so it also covers that line's
        // anti-aliased fringe.
        float antiAliasOverlap = 1.5f;
        for (int i=0;i<points.size();) {
            // Each point holds x, the original edge y and the cut edge y; only runs of changed
            // points are redrawn.
            if (!changed(points.get(i))) { i++; continue; }
            int first=i; while (i+1<points.size() && changed(points.get(i+1))) i++;
            // The run is widened by one finite neighbour on each side so the new segment joins the
            // unchanged outline.
            int start=first>0 && CutProfile.finite(points.get(first-1)[2])?first-1:first;
            int end=i+1<points.size() && CutProfile.finite(points.get(i+1)[2])?i+1:i;
            Path border = new Path(), mask = new Path();
            float[] firstPoint=points.get(start); border.moveTo(firstPoint[0], firstPoint[2]); mask.moveTo(firstPoint[0], firstPoint[2]);
            for (int j=start+1;j<=end;j++) { float[] p=points.get(j); border.lineTo(p[0],p[2]); mask.lineTo(p[0],p[2]); }
            // The mask closes back along the original edge, shifted up for the top edge and down
            // for the bottom, covering the area between the old and new lines.
            for (int j=end;j>=start;j--) { float[] p=points.get(j); mask.lineTo(p[0],top?p[1]-antiAliasOverlap:p[1]+antiAliasOverlap); }
            mask.close();
            paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE); canvas.drawPath(mask, paint);
            // Skipping past end is harmless even when end is a borrowed neighbour, because that
            // point is unchanged.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(SurfaceProfile.INK); canvas.drawPath(border, paint); i=end+1;
        }
    }
    /**
     * A point counts as changed only if the cut y is finite and differs from the original by more
     * than 0.2 pixels.
     */
    static boolean changed(float[] point) { return CutProfile.finite(point[2]) && Math.abs(point[2]-point[1])>.2f; }
    @Override public boolean performClick() { super.performClick(); return true; }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // In editing mode without zoom, a tap that moved no more than the touch slop picks a
        // position; performClick runs on every release.
        if (!zoomable && positionListener != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX(); touchY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - touchX) <= slop && Math.abs(event.getY() - touchY) <= slop)
                    pickPosition(event.getX(), event.getY());
                performClick();
            }
            return true;
        }
        // With neither mode active, the view behaves as a plain view.
        if (!zoomable) return super.onTouchEvent(event);
        // Both detectors see every event, so pinch and double tap work alongside panning.
        scaling.onTouchEvent(event); gestures.onTouchEvent(event);
        if (event.getActionMasked()==MotionEvent.ACTION_DOWN){lastX=event.getX();lastY=event.getY();}
        // Panning uses the delta from the previous event, because lastX/lastY are updated on every
        // event, pointer changes included. When the first finger lifts, the one left is recorded.
        if (event.getActionMasked()==MotionEvent.ACTION_MOVE && !scaling.isInProgress() && event.getPointerCount()==1) {
            offsetX += event.getX()-lastX; offsetY += event.getY()-lastY; clamp(); invalidate();
        }
        int kept = event.getActionMasked()==MotionEvent.ACTION_POINTER_UP && event.getActionIndex()==0 ? 1 : 0;
        lastX=event.getX(kept); lastY=event.getY(kept); return true;
    }
}
