package app.activity;

import android.app.Notification;
import android.content.Context;

/**
 * Creates a Notification.Builder for a notification channel.
 */
public abstract class NotificationBuilders {

    public static Notification.Builder createBuilder(Context context, String channelId) {
        // This channel-based constructor needs API level 26 or higher.
        return new Notification.Builder(context, channelId);
    }
}
