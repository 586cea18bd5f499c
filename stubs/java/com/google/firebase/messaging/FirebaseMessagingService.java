// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: an android Service. An intent
// with action "com.google.android.c2dm.intent.RECEIVE" or "com.google.firebase.MESSAGING_EVENT"
// is read as a message (its extras, see RemoteMessage) and passed to onMessageReceived; action
// "com.google.firebase.messaging.NEW_TOKEN" (extra "token") is passed to onNewToken. Each intent
// is handled on a background thread, one at a time, and the service stops itself when done.
// There is no FCM connection: messages reach it only through such intents.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private ExecutorService executor;
    private int pending;
    private int lastStartId;

    public FirebaseMessagingService() {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            if (executor == null) executor = Executors.newSingleThreadExecutor();
            pending++;
            lastStartId = startId;
        }
        executor.execute(() -> {
            try {
                handle(intent);
            } finally {
                synchronized (this) {
                    if (--pending == 0) stopSelf(lastStartId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra("token"));
        } else if (ACTION_RECEIVE.equals(action) || ACTION_MESSAGING_EVENT.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages();
            } else {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (executor != null) executor.shutdown();
            executor = null;
        }
        super.onDestroy();
    }
}
