/*
 * Runs a Material bottom sheet that covers an activity. The sheet opens expanded, dims the
 * background in step with how far it is open, and finishes the activity with no exit animation
 * once it is hidden. Sheet dragging is turned on only while the first ScrollView inside the sheet
 * is scrolled to its top, and this is checked again after each scroll, after layout and on each
 * expansion. A downward drag hides the sheet once it has moved more than 24dp below its expanded
 * top and its open progress has dropped below expandThreshold.
 */
package app.helpers;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class BottomSheetController {

    private final Activity activity;
    private final View rootView;
    private final View dimView;
    private final ScrollView scrollView;
    private final BottomSheetBehavior sheetBehavior;
    private final View handleView;

    /**
     * 24dp converted to pixels, so a density of 2.0 gives 48px of travel before a drag can
     * dismiss.
     */
    private final float dismissDistance;

    private float dimAlpha = 0.75f;
    private float expandThreshold = 0.7f;

    private boolean touching = false;
    private boolean dismissTriggered = false;
    private boolean dragging = false;
    private boolean dismissed = false;
    /**
     * Stays -1 until layout or the first expansion, then holds the sheet's top edge in the
     * expanded position, the reference point for progress and distance.
     */
    private int collapsedTop = -1;

    public BottomSheetController(
            Activity activity,
            View rootView,
            View dimView,
            View handleView
    ) {
        this.activity = activity;
        this.rootView = rootView;
        this.dimView = dimView;
        // Searches rootView depth-first and keeps the first ScrollView it finds in child order.
        this.scrollView = findScrollView(rootView);
        this.handleView = handleView;

        sheetBehavior = BottomSheetBehavior.from(rootView);

        float density = rootView.getResources().getDisplayMetrics().density;
        dismissDistance = 24f * density;

        setUp();
    }

    private void setUp() {
        sheetBehavior.setHideable(true);
        // With collapsing skipped, a downward drag moves the sheet from expanded straight to
        // hidden.
        sheetBehavior.setSkipCollapsed(true);
        sheetBehavior.setDraggable(true);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        dimView.setOnClickListener(this::onDimClick);
        dimView.setAlpha(dimAlpha);
        if (handleView != null) {
            handleView.setOnTouchListener(this::onHandleTouch);
        } else {
            // Without a handle, touching stays true for good, so any drag anywhere on the sheet
            // can dismiss it.
            touching = true;
        }
        updateDraggable();

        scrollView.setOnScrollChangeListener(this::onScrolled);

        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                int parentHeight = ((View) bottomSheet.getParent()).getHeight();
                // Example: parent 2000, expandedTop 400 gives expandableHeight 1600; at top 800
                // progress is 1 - 400/1600 = 0.75 and the alpha is 0.75 × dimAlpha.
                int expandedTop = collapsedTop >= 0 ? collapsedTop : bottomSheet.getTop();
                int expandableHeight = parentHeight - expandedTop;
                float progress = expandableHeight > 1
                        ? clamp(
                                1f - (bottomSheet.getTop() - expandedTop) / (float) expandableHeight,
                                0f,
                                1f
                        )
                        : 1f;

                dimView.setAlpha(dimAlpha * progress);

                if (!sheetBehavior.isHideable()) return;

                float distance = bottomSheet.getTop() - expandedTop;

                // Hide the sheet once a touch-driven drag has moved it far enough down.
                if (!dismissTriggered
                        && (dragging || sheetBehavior.getState() == BottomSheetBehavior.STATE_SETTLING)
                        && touching
                        && distance > dismissDistance
                        && progress < expandThreshold) {
                    // Latched so that HIDDEN is requested only once per gesture; the flag is
                    // cleared on a new handle press or on expansion.
                    dismissTriggered = true;
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                dragging = newState == BottomSheetBehavior.STATE_DRAGGING;

                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    collapsedTop = bottomSheet.getTop();
                    dismissTriggered = false;
                    dimView.setAlpha(dimAlpha);
                    updateDraggable();
                } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    activity.finish();
                    // Zero animation ids remove the activity transition, so the sheet's own slide
                    // is the only visible exit.
                    activity.overridePendingTransition(0, 0);
                }
            }
        });

        // Runs after layout, when getTop() returns the real position.
        rootView.post(this::onLaidOut);
    }

    private void updateDraggable() {
        // True while the content is scrolled down; dragging is then turned off so an upward
        // gesture scrolls the content instead of moving the sheet.
        boolean canScrollUp = scrollView.canScrollVertically(-1);

        boolean allowDragging = !canScrollUp;

        sheetBehavior.setDraggable(allowDragging);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private ScrollView findScrollView(View view) {
        if (view == null) return null;

        if (view instanceof ScrollView) {
            return (ScrollView) view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ScrollView result = findScrollView(group.getChildAt(i));
                if (result != null) return result;
            }
        }

        return null;
    }

    private void onDimClick(View view) {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private boolean onHandleTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touching = true;
            dismissTriggered = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }

        // The event is not consumed, so the sheet behavior still receives the drag.
        return false;
    }

    private void onScrolled(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateDraggable();
    }

    private void onLaidOut() {
        if (collapsedTop < 0) {
            collapsedTop = rootView.getTop();
        }
        updateDraggable();
    }

    public void setExpandThreshold(float threshold) {
        this.expandThreshold = threshold;
    }

    public void setDimAlpha(float alpha) {
        this.dimAlpha = alpha;
    }

    public void dismiss() {
        // Later calls return at once, so only the first request has any effect.
        if (dismissed) return;
        dismissed = true;

        try {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } catch (Throwable ignored) {
            // If changing the state throws, the activity is finished directly, the same way the
            // HIDDEN callback does it.
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

}
