/*
 * Handles touches on the split handle, both resizing and collapsing the wide layout's two panes. A
 * release after no movement beyond the slop collapses the left pane, and a release while collapsed
 * expands it. A drag past the slop sets the left width to its width at touch-down plus the finger
 * offset, clamped so both panes keep their minimum widths. The first move resizes at once; later
 * moves only store the width and queue at most one SplitLayoutRunnable per animation frame, and
 * the last width is saved to split_left_px on release.
 */
package com.garmetec.garmetec;

import android.view.MotionEvent;
import android.view.View;

class SplitDragListener implements View.OnTouchListener {
    final MainActivity mainActivity;
    final View leftPane;
    final View containerView;
    final int minLeftWidth;
    final int minRightWidth;
    final View rightPane;
    /**
     * One-element arrays act as mutable cells shared with SplitLayoutRunnable: the latest
     * requested width and whether a frame update is already queued.
     */
    final int[] pendingLeftWidth;
    final boolean[] layoutPending;
    final int touchSlop;
    boolean firstMoveDone;
    boolean isDragging;
    int downWidth;
    float downRawX;

    SplitDragListener(MainActivity activity, View left, View layout, int minL, int minR, View right) {
        this.mainActivity = activity;
        this.leftPane = left;
        this.containerView = layout;
        this.minLeftWidth = minL;
        this.minRightWidth = minR;
        this.rightPane = right;
        this.pendingLeftWidth = new int[]{0};
        this.layoutPending = new boolean[]{false};
        this.firstMoveDone = false;
        this.isDragging = false;
        // At density 2.0 the slop is 16 px, so smaller movements count as a tap.
        this.touchSlop = activity.dpToPx(8);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mainActivity.splitCollapsed) {
            // While collapsed, lifting the finger on the handle expands the panes again
            if (event.getActionMasked() == MotionEvent.ACTION_UP)
                mainActivity.setSplitCollapsed(false);
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downRawX = event.getRawX();
                this.downWidth = leftPane.getWidth();
                this.firstMoveDone = false;
                this.isDragging = false;
                // Stops parent views from intercepting the touch stream during a horizontal drag.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - this.downRawX;
                if (!isDragging) {
                    if (Math.abs(dx) > touchSlop)
                        isDragging = true;
                    else
                        return true;
                }
                int totalWidth = containerView.getWidth();
                View splitBar = mainActivity.findViewById(R.id.splitBar);
                int handleWidth = splitBar.getWidth();
                // Example: a down width of 1000 and dx +150.4 give 1150, which is then clamped to
                // [minLeft, total-handle-minRight].
                int left = downWidth + Math.round(dx);
                left = mainActivity.clampInt(left, minLeftWidth, totalWidth - handleWidth - minRightWidth);
                pendingLeftWidth[0] = left;
                if (!firstMoveDone) {
                    firstMoveDone = true;
                    mainActivity.setSplitWidths(leftPane, rightPane, handleWidth, totalWidth, left);
                } else if (!layoutPending[0]) {
                    layoutPending[0] = true;
                    containerView.postOnAnimation(new SplitLayoutRunnable(this));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.getParent().requestDisallowInterceptTouchEvent(false);
                // An up or cancel without a drag counts as a tap and collapses the left pane.
                if (!isDragging) {
                    mainActivity.setSplitCollapsed(true);
                    return true;
                }
                // The last dragged width is stored so layoutSplitPanes restores it on the next
                // layout.
                int finalLeft = pendingLeftWidth[0];
                MyApplication.putIntPref("split_left_px", finalLeft);
                return true;
        }
        return false;
    }
}
