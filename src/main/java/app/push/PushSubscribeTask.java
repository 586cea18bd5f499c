package app.push;

import app.activity.Notifications;
import app.topic.Topic;

import android.content.Context;
import android.os.AsyncTask;

import com.garmetec.garmetec.MyApplication;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyNetworkException;
import me.pushy.sdk.util.exceptions.PushyPubSubException;

/**
 * Asynctask for Pushy registration and topic subscriptions and unsubscribes for the following topics:
 * <ul>
 * <li>UPDATEDQUAKES</li>
 * <li>VOLCANOES</li>
 * <li>GENERAL</li>
 * <li>QUAKES_MEDIUM</li>
 * <li>QUAKES_LARGE</li>
 * <li>QUAKES_DEPREC (unsubscribe only)</li>
 * <li>MICROQUAKES</li>
 * <li>SMQUAKES</li>
 * <li>UNCONFIRMEDQUAKES</li></ul>
 */

public class PushSubscribeTask extends AsyncTask {

    private final Context context;
    private final boolean subscribe;


    /**
     * @param context context, its application context is kept
     * @param isSubscribing true to register and subscribe, false to unregister
     */
    public PushSubscribeTask(Context context, boolean isSubscribing) {
        // Only the application context is kept, so the task does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.subscribe = isSubscribing;
    }

    /**
     * Subscribe to one topic and record it locally.
     *
     * @param t topic to subscribe
     */
    private void subscribeTopic(Topic t) throws PushyNetworkException, PushyPubSubException {
        Pushy.subscribe(t.getSubscriptionTopic(), context);
        MyApplication.setTopicEnabled(t, true);
    }

    /**
     * Unsubscribe from one topic and record it locally.
     *
     * @param t topic to unsubscribe
     */
    private void unsubscribeTopic(Topic t) throws PushyNetworkException, PushyPubSubException {
        Pushy.unsubscribe(t.getSubscriptionTopic(), context);

        // remember that the deprecated quakes topic has been unsubscribed
        if (t.getSubscriptionTopic().equals(Topic.QUAKES_DEPREC.getSubscriptionTopic())) {
            MyApplication.putBooleanPref("deprec_topic_quakes_unsubscribed_pushy", true);
        }

        MyApplication.setTopicEnabled(t, false);
    }

    /**
     * Registers with Pushy and brings the topic subscriptions in line with the preferences,
     * or unregisters when not subscribing.
     *
     * @return the device token after registering, the exception thrown, or null
     */
    protected Object syncTopics(Void... param) {

        // Any exception stops the remaining topic changes. Changes already made stay recorded
        // locally.
        Exception thrown = null;

        try {
            if (subscribe) {
                // FCM is toggled and the device registered before any subscribe call. The token is
                // stored globally and returned.
                Pushy.toggleFCM(true, context);
                String token = MyApplication.pushyToken = Pushy.register(context);
                boolean notificationsOn = Notifications.hasNotificationsEnabled();
                // Volcano alerts are synced even when notifications are off. Only
                // notifyVolcanoType 1 excludes them.
                boolean volcOn = MyApplication.hasVolcanoes() &&
                    MyApplication.getIntPref("notifyVolcanoType") != 1;
                if (notificationsOn) {
                    subscribeTopic(Topic.GENERAL);
                } else {
                    unsubscribeTopic(Topic.GENERAL);
                }
                if (volcOn) {
                    subscribeTopic(Topic.VOLCANOES);
                } else {
                    unsubscribeTopic(Topic.VOLCANOES);
                }

                if (notificationsOn) {
                    if (MyApplication.getBoolPref("notifyMagUpdates")) {
                        subscribeTopic(Topic.UPDATEDQUAKES);
                    } else {
                        unsubscribeTopic(Topic.UPDATEDQUAKES);
                    }
                    if (MyApplication.getBoolPref("notifyUnconfQuakes")) {
                        subscribeTopic(Topic.UNCONFIRMEDQUAKES);
                    } else {
                        unsubscribeTopic(Topic.UNCONFIRMEDQUAKES);
                    }
                    // Magnitude thresholds: a minimum of 2.5 subscribes SMQUAKES only, 1.5
                    // subscribes both, and 3.0 subscribes neither.
                    if (MyApplication.getAlertMagnitude() < 3.0) {
                        subscribeTopic(Topic.SMQUAKES);
                    } else {
                        unsubscribeTopic(Topic.SMQUAKES);
                    }
                    if (MyApplication.getAlertMagnitude() < 2.0) {
                        subscribeTopic(Topic.MICROQUAKES);
                    } else {
                        unsubscribeTopic(Topic.MICROQUAKES);
                    }
                    // Medium and large quakes are always subscribed while notifications are on.
                    subscribeTopic(Topic.QUAKES_MEDIUM);
                    subscribeTopic(Topic.QUAKES_LARGE);
                    // The deprecated topic is unsubscribed once. unsubscribeTopic sets the flag
                    // that prevents repeats.
                    if (!MyApplication.getBoolPrefWithDefault("deprec_topic_quakes_unsubscribed_pushy", false)) {
                        unsubscribeTopic(Topic.QUAKES_DEPREC);
                    }
                } else {
                    unsubscribeTopic(Topic.UPDATEDQUAKES);
                    unsubscribeTopic(Topic.UNCONFIRMEDQUAKES);
                    unsubscribeTopic(Topic.SMQUAKES);
                    unsubscribeTopic(Topic.MICROQUAKES);
                    if (!MyApplication.getBoolPrefWithDefault("deprec_topic_quakes_unsubscribed_pushy", false)) {
                        unsubscribeTopic(Topic.QUAKES_DEPREC);
                    }
                    unsubscribeTopic(Topic.QUAKES_MEDIUM);
                    unsubscribeTopic(Topic.QUAKES_LARGE);
                }
                return token;
            } else {

                // Local flags are cleared for every topic, including ones never subscribed.
                Pushy.unregister(context);

                // clear the locally recorded subscriptions
                for (Topic t : Topic.values()) {
                    MyApplication.setTopicEnabled(t, false);
                }
            }

        } catch (Exception exc) {
            thrown = exc;
        }
        // The result is the token after subscribing, null after unregistering, or the exception
        // caught.
        return thrown;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return syncTopics();
    }

}
