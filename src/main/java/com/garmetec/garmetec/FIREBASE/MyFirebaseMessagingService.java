/*
 * Handles incoming push messages and token refreshes. Each message bumps the shared counter. Data
 * messages go to quake or tsunami handling in Notifications. Notification-only messages are shown
 * locally, with the app name as the fallback title, and a refreshed token is stored in
 * MyApplication.fcmToken.
 */
package com.garmetec.garmetec.FIREBASE;

import app.activity.Notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static and unsynchronized; counts every received message, including ones that end up
     * ignored.
     */
    public static int messageCount = 0;

    @Override
    public void onMessageReceived(RemoteMessage message) {

        MyFirebaseMessagingService.messageCount++;

        Map<String, String> data = message.getData();

        if (data != null && !data.isEmpty()) {

            String type = data.get("type");
            if (type == null) {
                type = "";
            }

            // quake notification
            if (data.containsKey("encodedData") ||
                    data.containsKey("quakeData")) {

                // Either quake key wins over type, so a quake payload tagged tsunami_alert still
                // takes this path.
                Notifications.onMessageReceived(data);

            } else if ("tsunami_alert".equals(type)) {

                String payload = data.get("payload");

                if (payload != null
                        && !payload.isEmpty()) {

                    Notifications.parseTsunamiPush(
                            payload,
                            getApplicationContext());
                }
            }

            // Any non-empty data map returns here, so its notification part is never shown by this
            // service.
            return;
        }

        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            String title = notification.getTitle();
            String body = notification.getBody();
            if (title == null || title.isEmpty()) {
                title = getString(R.string.app_name);
            }
            if (body == null) {
                body = "";
            }
            Notifications.showNotification(title, body,
                    4, 0,
                    System.currentTimeMillis(),
                    6, true, false, "", null, null, null);
            return;
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        MyApplication.fcmToken = token;
    }
}
