/*
 * A view that hands all of its drawing to its PhotoGridView, passing its own size and zoom factor.
 */
package ru.belrolix.instacode;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/** Magnified view whose content is drawn by its source grid view. */
final class PhotoDetailView extends View {
    final PhotoGridView source;
    float zoom = 4f;

    PhotoDetailView(Context context, PhotoGridView source) {
        super(context);
        this.source = source;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // zoom is read only here, so a new value shows on the next redraw.
        source.drawDetail(canvas, getWidth(), getHeight(), zoom);
    }
}
