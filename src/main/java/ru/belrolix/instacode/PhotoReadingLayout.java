/*
 * Places four children inside the padding: the photo, a detail strip under it, a controls dock and
 * a notice laid over the top of the photo. onMeasure computes every size and stores it in fields,
 * and onLayout only positions children from those fields, so it depends on the last measure pass.
 * The photo joins as a child only through attachPhoto.
 */
package ru.belrolix.instacode;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the photo, its detail strip, the controls dock and a notice; the
 * dock sits beside the photo on wide screens and below it otherwise.
 */
final class PhotoReadingLayout extends ViewGroup {
    final PhotoGridView photo; final PhotoDetailView detail; final View controls, notice;
    private int imageHeight, detailHeight, dockWidth, dockHeight, gap, mainHeight, photoWidth; private boolean wide;
    PhotoReadingLayout(Context context, PhotoGridView imageView, PhotoDetailView detailView, View dock, View photoNotice) {
        super(context); photo = imageView; detail = detailView; controls = dock; notice = photoNotice; setPadding(dp(12), dp(8), dp(12), dp(8));
        addView(detail); addView(controls); addView(notice);
    }
    int dp(float value) { return Math.round(getResources().getDisplayMetrics().density * value); }
    /**
     * Takes the photo from any other parent and inserts it at index 0, so the other children are
     * drawn over it.
     */
    void attachPhoto() { if (photo.getParent() == this) return; if (photo.getParent() instanceof ViewGroup) ((ViewGroup) photo.getParent()).removeView(photo); addView(photo, 0); }
    private void size(View child, int width, int height) { child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY)); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wide means the free width exceeds 1.25 times the free height, for example 1000x600 but
        // not 700x600.
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec), availableWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight()), availableHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom()); gap = dp(8); wide = availableWidth > availableHeight * 1.25f;
        // On wide screens the dock takes 46% of the width, clamped to 240..360 dp and never more
        // than the free width. At density 1 and 1000 px wide this gives 360.
        dockWidth = wide ? Math.min(availableWidth, Math.max(dp(240), Math.min(dp(360), Math.round(availableWidth * .46f)))) : availableWidth;
        // The dock is measured with an unspecified height, so its own content sets dockHeight.
        controls.measure(MeasureSpec.makeMeasureSpec(dockWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); dockHeight = controls.getMeasuredHeight();
        // In the 1000x600 example the photo width is 1000 - 360 - 8 = 632 and the image column is
        // 600 high. In narrow mode the dock's height and a gap come off the height instead.
        photoWidth = wide ? Math.max(0, availableWidth - dockWidth - gap) : availableWidth; imageHeight = wide ? availableHeight : Math.max(0, availableHeight - dockHeight - gap);
        // The strip shows only when the column is at least 180 dp, sized 30% clamped to 72..136
        // dp: 600 gives 136, leaving 600 - 144 = 456 for the photo.
        detailHeight = imageHeight >= dp(180) ? Math.min(dp(136), Math.max(dp(72), Math.round(imageHeight * .30f))) : 0; mainHeight = Math.max(0, imageHeight - (detailHeight > 0 ? detailHeight + gap : 0));
        size(photo, photoWidth, mainHeight); size(detail, photoWidth, detailHeight);
        // The notice may be shorter than the photo area but never taller.
        if (notice.getVisibility() != GONE) notice.measure(MeasureSpec.makeMeasureSpec(photoWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, mainHeight), MeasureSpec.AT_MOST));
        setMeasuredDimension(width, height);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft(), y = getPaddingTop(); photo.layout(x, y, x + photoWidth, y + mainHeight);
        int detailY = y + mainHeight + (detailHeight > 0 ? gap : 0); detail.layout(x, detailY, x + photoWidth, detailY + detailHeight);
        int controlX = wide ? x + photoWidth + gap : x, controlY = wide ? y : y + imageHeight + gap; controls.layout(controlX, controlY, controlX + dockWidth, controlY + dockHeight);
        // The notice shares the photo's top-left corner and so overlays it.
        if (notice.getVisibility() != GONE) notice.layout(x, y, x + photoWidth, y + notice.getMeasuredHeight());
    }

    /**
     * Children added without params get full width and wrapped height, though onMeasure sets every
     * child's size itself.
     */
    @Override protected ViewGroup.LayoutParams generateDefaultLayoutParams() { return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
}
