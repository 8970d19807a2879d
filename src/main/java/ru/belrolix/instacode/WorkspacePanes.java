/*
 * Builds a horizontal two-pane layout: a column of diagrams and a column of controls, each inside
 * its own vertical ScrollView, sharing the width 55/45 by weight. On every measure pass the
 * diagram scroller works out a height cap from the height it is given and pushes it into each
 * DiagramView child before measuring, so the diagrams can size themselves to the visible area. The
 * diagramRight flag only changes which scroller is added first and which one carries the 12dp gap.
 */
package ru.belrolix.instacode;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Side-by-side diagram and control panes; diagramRight puts the diagrams on the right. */
final class WorkspacePanes extends LinearLayout {
    final LinearLayout diagrams;
    final LinearLayout controls;

    WorkspacePanes(MainActivity activity, boolean diagramRight) {
        super(activity);
        setOrientation(HORIZONTAL);
        // Fixing the direction to LTR stops right-to-left locales from mirroring the row, so
        // diagramRight always means the physical right side.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setPadding(activity.dp(12), activity.dp(4), activity.dp(12), activity.dp(12));
        diagrams = activity.column();
        controls = activity.column();
        controls.setPadding(0, 0, 0, activity.dp(4));

        ScrollView diagramScroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int width, int height) {
                int count = 0;
                for (int i = 0; i < diagrams.getChildCount(); i++)
                    if (diagrams.getChildAt(i) instanceof DiagramView) count++;
                // Several diagrams reserve more room than a single one; for example, on a screen
                // where dp(48) is 144 px and 900 px is offered, each diagram is capped at 756 px.
                int margins = count > 1 ? activity.dp(48) : activity.dp(8);
                // UNSPECIFIED gives no height bound, so there is no cap; Math.max(1, ...) keeps
                // the cap positive when the margins exceed the offered height.
                int limit = MeasureSpec.getMode(height) == MeasureSpec.UNSPECIFIED
                        ? Integer.MAX_VALUE : Math.max(1, MeasureSpec.getSize(height) - margins);
                for (int i = 0; i < diagrams.getChildCount(); i++)
                    if (diagrams.getChildAt(i) instanceof DiagramView)
                        ((DiagramView) diagrams.getChildAt(i)).displayHeightLimit = limit;
                // The caps are set before super.onMeasure so the children are measured against
                // them in this same pass.
                super.onMeasure(width, height);
            }
        };
        diagramScroll.setFillViewport(true);
        diagramScroll.addView(diagrams, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ScrollView controlScroll = new ScrollView(activity);
        controlScroll.setFillViewport(true);
        controlScroll.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // A width of 0 lets the weights split the remaining row width, after the 12dp margin,
        // between the two panes.
        LayoutParams diagramParams = new LayoutParams(0, MATCH_PARENT, 0.55f);
        LayoutParams controlParams = new LayoutParams(0, MATCH_PARENT, 0.45f);
        if (diagramRight) {
            controlParams.rightMargin = activity.dp(12); addView(controlScroll, controlParams); addView(diagramScroll, diagramParams);
        } else {
            diagramParams.rightMargin = activity.dp(12); addView(diagramScroll, diagramParams); addView(controlScroll, controlParams);
        }
    }
}
