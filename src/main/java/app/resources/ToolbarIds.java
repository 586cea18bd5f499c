/*
 * Exposes the bottom_toolbar view id as a constant for other code.
 */
package app.resources;

import com.garmetec.garmetec.R;

public abstract class ToolbarIds {
    public static final int resourceId = R.id.bottom_toolbar;
}
