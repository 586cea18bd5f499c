// Stand-in for Firebase Cloud Messaging's FirebaseMessaging. There is no FCM server: the
// registration token is a random id made once and kept in the app's private preferences file
// "standin_fcm", and topic subscriptions are recorded there too. Results are play-services-tasks
// Tasks that complete at once.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFS = "standin_fcm";
    private static FirebaseMessaging instance;

    private final SharedPreferences prefs;
    private final Set<String> memoryTopics = new HashSet<>();
    private String memoryToken;

    private FirebaseMessaging(Context context) {
        this.prefs = context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging(currentApplication());
        return instance;
    }

    /** The running Application (FirebaseApp normally finds it through its init provider). */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public synchronized Task<String> getToken() {
        String token = prefs != null ? prefs.getString("token", null) : memoryToken;
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            if (prefs != null) prefs.edit().putString("token", token).apply(); else memoryToken = token;
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        if (prefs != null) prefs.edit().remove("token").apply();
        memoryToken = null;
        return Tasks.forResult(null);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return setTopic(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return setTopic(topic, false);
    }

    private synchronized Task<Void> setTopic(String topic, boolean subscribed) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        Set<String> topics = prefs != null ? new HashSet<>(prefs.getStringSet("topics", new HashSet<>())) : memoryTopics;
        if (subscribed) topics.add(topic); else topics.remove(topic);
        if (prefs != null) prefs.edit().putStringSet("topics", topics).apply();
        return Tasks.forResult(null);
    }
}
