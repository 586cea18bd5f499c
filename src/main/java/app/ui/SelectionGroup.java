/*
 * Manages a fixed row of rating buttons inside a root view, mapping each button id to a level
 * value and tracking the selected level. initSelection must run first: it sets the starting level,
 * attaches click listeners only to enabled buttons and marks the selection. Clicks then update the
 * level and notify the callback only when it changes. Visibility can be narrowed separately to a
 * chosen set of levels.
 */
package app.ui;

import com.garmetec.garmetec.R;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class SelectionGroup {
    private final View root;
    private final SelectionCallback callback;
    private int selected = 0;

    /**
     * Pairs of {view id, level}; levels skip 1 and stop at 8, so values such as 1 or 9 have no
     * button.
     */
    private final int[][] buttonIdLevels = {
            { R.id.ratingZero, 0 },
            { R.id.ratingOne,  2 },
            { R.id.ratingTwo,  3 },
            { R.id.ratingThree,4 },
            { R.id.ratingFour, 5 },
            { R.id.ratingFive, 6 },
            { R.id.ratingSix,  7 },
            { R.id.ratingSeven,8 }
    };

    public SelectionGroup(View root, SelectionCallback callback) {
        this.root = root;
        this.callback = callback;
    }

    private void disableButton(View b) {
        b.setAlpha(0.35f);
        b.setEnabled(false);
        b.setOnClickListener(null);
    }

    private int idForValue(int value) {
        for (int[] m : buttonIdLevels) {
            if (m[1] == value) return m[0];
        }
        // Fixed fallback id returned when no button carries the value.
        return 2131296904;
    }

    private void onButtonClick(View v) {
        int previousSelected = selected;
        for (int[] m : buttonIdLevels) {
            // An id outside the table leaves selected unchanged, so the early return below skips
            // the callback.
            if (m[0] == v.getId()) {
                selected = m[1];
                break;
            }
        }

        if (previousSelected == selected) {
            return;
        }

        updateSelection(v.getId());
        callback.onSelected(selected);
    }

    private void setButtonSelected(View b, boolean s) {
        if (s) {
            ((TextView)b).setTypeface(null, Typeface.BOLD);
        } else {
            ((TextView)b).setTypeface(null, Typeface.NORMAL);
        }
        // Bold type mirrors the selected state; the cast above requires every button to be a
        // TextView.
        b.setSelected(s);
    }

    private void updateSelection(int selectedId) {
        for (int[] m : buttonIdLevels) {
            View v = root.findViewById(m[0]);
            if (v != null) {
                setButtonSelected(v, m[0] == selectedId);
            }
        }
    }

    public void initSelection(int from) {
        selected = from;
        final View.OnClickListener onButtonClick = this::onButtonClick;

        double maxAllowed = callback.getValue();

        for (int[] m : buttonIdLevels) {
            View v = root.findViewById(m[0]);
            if (v == null) continue;

            int minLevel = m[1];
            // A button is enabled when its level is 0 or at least callback.getValue(), e.g. 4.5
            // enables 0, 5, 6, 7 and 8 and disables 2, 3 and 4.
            boolean enabled = (minLevel == 0 || maxAllowed <= minLevel);

            if (enabled) {
                v.setOnClickListener(onButtonClick);
                v.setAlpha(1f);
            } else {
                disableButton(v);
            }
        }

        final int selectedId = idForValue(selected);
        updateSelection(selectedId);
    }

    public void setVisibleButtons(Collection<Integer> visibleLevels) {
        for (int[] m : buttonIdLevels) {
            int level = m[1];
            View v = root.findViewById(m[0]);
            if (v != null) {
                v.setVisibility(visibleLevels.contains(level) ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void setVisibleButtonValues(int... visibleLevels) {
        Set<Integer> levels = new HashSet<>();
        for (int level : visibleLevels) {
            levels.add(level);
        }
        setVisibleButtons(levels);
    }
}
