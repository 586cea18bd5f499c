// Stand-in for Firebase Cloud Messaging's RemoteMessage: a received message read from the extras
// Bundle of the delivering intent, as FCM delivers it: data entries are the extras that are not
// FCM's own keys ("google.*", "gcm.*", "from", "message_type", "collapse_key"); the notification
// part comes from "gcm.notification.*" (or "gcm.n.*") keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a copy of the delivering intent's extras and reads each field from it on demand; getData
 * builds its unmodifiable map of the non-reserved String extras on the first call and reuses it
 * afterwards, and the notification getters try the "gcm.n." key before the "gcm.notification."
 * one.
 */
public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? new Bundle(bundle) : new Bundle();
    }

    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> d = new HashMap<>();
            for (String key : bundle.keySet()) {
                if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                        || key.equals("message_type") || key.equals("collapse_key")) {
                    continue;
                }
                Object v = bundle.get(key);
                if (v instanceof String) d.put(key, (String) v);
            }
            data = Collections.unmodifiableMap(d);
        }
        return data;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getTo() {
        return bundle.getString("google.to");
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    public long getSentTime() {
        Object v = bundle.get("google.sent_time");
        if (v instanceof Long) return (Long) v;
        if (v instanceof String) {
            try {
                return Long.parseLong((String) v);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        String title = value("title");
        String body = value("body");
        if (title == null && body == null && !"1".equals(bundle.getString("gcm.n.e"))
                && !"1".equals(bundle.getString("gcm.notification.e"))) {
            return null;
        }
        return new Notification(title, body);
    }

    private String value(String name) {
        String v = bundle.getString("gcm.n." + name);
        return v != null ? v : bundle.getString("gcm.notification." + name);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
