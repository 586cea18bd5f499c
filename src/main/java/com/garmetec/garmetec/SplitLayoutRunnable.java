/*
 * Applies the latest width stored by SplitDragListener during a drag, running once per animation
 * frame it was posted for.
 */
package com.garmetec.garmetec;

import android.view.View;

class SplitLayoutRunnable implements Runnable {
    final SplitDragListener dragListener;

    SplitLayoutRunnable(SplitDragListener listener) {
        this.dragListener = listener;
    }

    @Override
    public void run() {
        // The flag is cleared first so moves arriving after this frame can queue the next update.
        dragListener.layoutPending[0] = false;
        int totalWidth = dragListener.containerView.getWidth();
        View splitBar = dragListener.mainActivity.findViewById(R.id.splitBar);
        int handleWidth = splitBar.getWidth();
        // Re-clamped against the container's current width, since that can change between the move
        // and this frame.
        int left = dragListener.mainActivity.clampInt(
                dragListener.pendingLeftWidth[0],
                dragListener.minLeftWidth,
                totalWidth - handleWidth - dragListener.minRightWidth);
        dragListener.mainActivity.setSplitWidths(
                dragListener.leftPane,
                dragListener.rightPane,
                handleWidth,
                totalWidth,
                left);
    }
}
