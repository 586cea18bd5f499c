/*
 * Success callback for the pin request in ActivityWidgets: once the launcher pins a widget, it
 * shows a toast with the widget-settings hint.
 */
package com.garmetec.garmetec.aq_widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

public class AQWidgetPinnedReceiver extends BroadcastReceiver {
    public AQWidgetPinnedReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent){
        MyApplication.showToast(context.getString(R.string.ve_widget_set_settings_text), 0);
    }
}
