/*
 * Exposes the menuGroupRight view id as a constant for other code.
 */
package app.menus;

import com.garmetec.garmetec.R;

public abstract class MenuIds {
    public static final int resourceId = R.id.menuGroupRight;
}
