/*
 * Turns an incoming push broadcast into app notifications by checking its extras in a fixed order:
 * earthquake JSON under "quakeData" first, then a "tsunami_alert" payload, then "encodedData", and
 * last a plain "message" shown as a generic notification. Each matched branch returns, so one
 * intent leads to at most one of these dispatches. The "topic" extra, when present, is enabled
 * before any branch runs.
 */
package com.garmetec.garmetec.PUSH;

import app.activity.Notifications;

import app.topic.Topic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garmetec.garmetec.MyApplication;

import java.util.HashMap;
import java.util.Map;

public class PushReceiver extends BroadcastReceiver {
    /**
     * Counts every broadcast delivered here, whether or not a branch below handles it; being
     * static, it lasts as long as the process.
     */
    public static int receiveCount = 0;

    public PushReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        receiveCount++;

        String topic = intent.getStringExtra("topic");
        if (topic != null) MyApplication.setTopicEnabled(Topic.fromName(topic), true);

        String type = intent.getStringExtra("type");
        // A missing type becomes empty, so the encodedData map below never carries a null type.
        if (type == null) type = "";

        String jsonData = intent.getStringExtra("quakeData");
        if (!TextUtils.isEmpty(jsonData)){
            Map<String, String> data = new HashMap<>();
            data.put("type", "eq");
            data.put("transport", "pushy");
            // The JSON is forwarded unchanged and tagged as an earthquake message, so the shared
            // handler treats it like other quake pushes.
            data.put("quakeData", jsonData);

            Notifications.onMessageReceived(data);
            return;
        }
        String payload = intent.getStringExtra("payload");
        // A tsunami type with a missing or empty payload falls through to the later checks instead
        // of being parsed.
        if ("tsunami_alert".equals(type) && payload != null && !payload.isEmpty()) {
            Notifications.parseTsunamiPush(payload, MyApplication.getInstance());
            return;
        }

        // Check if it's a data message with encoded data
        String encodedData = intent.getStringExtra("encodedData");
        if (!TextUtils.isEmpty(encodedData)) {
            Map<String, String> data = new HashMap<>();
            data.put("type", type);
            data.put("encodedData", encodedData);

            Notifications.onMessageReceived(data);
            return;
        }

        // Check if it's a regular push message
        String defaultTitle = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();

        String title = intent.getStringExtra("title");
        if (title == null) title = defaultTitle;

        String pushUrl = intent.getStringExtra("url");
        if (pushUrl == null) pushUrl = "";

        String message = intent.getStringExtra("message");
        // An intent with none of the recognised extras, or with an empty message, produces no
        // notification.
        if (!TextUtils.isEmpty(message)) {
            Notifications.showNotification(title, message, 4, 0, System.currentTimeMillis(), 6, true, false, pushUrl, null, null, null);
        }
    }

}
