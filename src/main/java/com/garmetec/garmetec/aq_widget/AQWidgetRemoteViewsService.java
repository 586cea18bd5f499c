/*
 * Gives the list widget a QuakeWidgetFactory per request and passes on the intent that
 * buildWidgetViews fills with max_items and appWidgetId.
 */
package com.garmetec.garmetec.aq_widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AQWidgetRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new QuakeWidgetFactory(getApplicationContext(), intent);
    }
}
