// Stand-in for the Pushy SDK (me.pushy.sdk.Pushy). There is no Pushy service: register makes a
// device token locally (a random id, kept with the registration, topics and FCM switch in the
// app's private preferences file "standin_pushy"); subscribe/unsubscribe record the topic there;
// listen starts nothing remote, so isConnected stays false. Pushes reach the app only as
// broadcasts to its own receiver.
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import me.pushy.sdk.util.exceptions.PushyException;
import me.pushy.sdk.util.exceptions.PushyNetworkException;
import me.pushy.sdk.util.exceptions.PushyPubSubException;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public final class Pushy {

    private static final String PREFS = "standin_pushy";

    private Pushy() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Starts the push connection; the stand-in has no service to connect to. */
    public static void listen(Context context) {
    }

    public static boolean isConnected() {
        return false;
    }

    public static boolean isRegistered(Context context) {
        return prefs(context).getString("token", null) != null;
    }

    /** Returns the device token, made (and kept) on the first call. */
    public static synchronized String register(Context context) throws PushyException {
        SharedPreferences p = prefs(context);
        String token = p.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[11];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            token = sb.toString();
            p.edit().putString("token", token).apply();
        }
        return token;
    }

    public static synchronized void unregister(Context context) {
        prefs(context).edit().remove("token").remove("topics").apply();
    }

    public static void toggleFCM(boolean enabled, Context context) {
        prefs(context).edit().putBoolean("fcm", enabled).apply();
    }

    public static void subscribe(String topic, Context context) throws PushyNetworkException, PushyPubSubException {
        setTopic(topic, true, context);
    }

    public static void unsubscribe(String topic, Context context) throws PushyNetworkException, PushyPubSubException {
        setTopic(topic, false, context);
    }

    private static synchronized void setTopic(String topic, boolean subscribed, Context context) throws PushyPubSubException {
        SharedPreferences p = prefs(context);
        if (p.getString("token", null) == null) {
            throw new PushyPubSubException("Please register the device before subscribing to topics.");
        }
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.]+")) {
            throw new PushyPubSubException("Invalid topic name: " + topic);
        }
        Set<String> topics = new HashSet<>(p.getStringSet("topics", new HashSet<>()));
        if (subscribed) topics.add(topic); else topics.remove(topic);
        p.edit().putStringSet("topics", topics).apply();
    }
}
