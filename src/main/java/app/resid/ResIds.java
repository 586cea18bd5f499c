/*
 * Exposes three view ids under names of their own for use elsewhere.
 */
package app.resid;

import com.garmetec.garmetec.R;

/**
 * Resource ids.
 */
public abstract class ResIds {

    public static final int toolbarBack = R.id.toolbarback;

    public static final int quakeListFilter = R.id.quakeListFilter;

    public static final int toolbarMap = R.id.toolbarmap;
}
