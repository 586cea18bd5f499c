/*
 * Brings the device's FCM topic subscriptions in line with the current app settings.
 * onHandleIntent runs on the IntentService worker thread and picks subscribe or unsubscribe for
 * each topic from preferences, the "disconnect" extra and MyApplication.isPushyEnabled(). It then
 * fires asynchronous FirebaseMessaging requests. Each request's listener later writes its outcome
 * through MyApplication.setTopicEnabled, so those flags trail the calls and may land in any order.
 */
package com.garmetec.garmetec.FIREBASE;

import app.activity.Notifications;

import app.topic.Topic;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.garmetec.garmetec.MyApplication;

import app.helpers.DiagnosticReport;

public class RegistrationIntentService extends IntentService
{

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Sends the enum's topic string; the listener relies on Topic.fromName turning that string
     * back into the same topic.
     */
    private void subscribe(Topic topic) {
        final String topic_ = topic.getSubscriptionTopic();
        subscribeTopic(topic_);
    }

    private void subscribeTopic(@NonNull final String topic) {
        FirebaseMessaging.getInstance()
                .subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        // Set on every completion, success or failure, marking that at least one
                        // subscribe request has finished.
                        MyApplication.subscriptionAttempted = true;

                        Topic t = Topic.fromName(topic);

                        // A failed subscribe stores the topic as disabled, so the saved state
                        // reflects the outcome rather than the request.
                        if (!task.isSuccessful()) {
                            MyApplication.setTopicEnabled(t, false);
                        } else {
                            MyApplication.setTopicEnabled(t, true);
                        }
                    }
                });
    }

    private void unsubscribe(Topic topic) {
        final String topic_ = topic.getSubscriptionTopic();
        unsubscribeTopic(topic_);
    }

    private void unsubscribeTopic(@NonNull final String topic) {
        FirebaseMessaging.getInstance()
                .unsubscribeFromTopic(topic)
                .addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                Topic t = Topic.fromName(topic);

                                // The task result is not checked here, so the topic is stored as
                                // disabled whether or not the unsubscribe succeeded.
                                MyApplication.setTopicEnabled(t, false);

                                // The flag is written even when the request failed, and the
                                // handler then stops retrying the old quake topic on later runs.
                                if (topic.equals(Topic.QUAKES_DEPREC.getSubscriptionTopic())) {
                                    MyApplication.putBooleanPref(
                                            "deprec_topic_quakes_unsubscribed",
                                            true);
                                }
                            }
                        });

    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        // With disconnect true, every Topic value is unsubscribed and no preference is consulted.
        boolean disconnect = intent.getBooleanExtra("disconnect", false);

        // When true, the general, volcano and optional quake topics are dropped, while the medium,
        // large and tsunami topics still follow their usual rules.
        boolean restricted = MyApplication.isPushyEnabled();

        try {

            if (disconnect) {

                for (Topic t : Topic.values()) {
                    unsubscribe(t);
                }

            } else {

                if (!restricted) {
                    subscribe(Topic.GENERAL);
                    // The volcano topic needs volcano support and a notifyVolcanoType other than
                    // 1.
                    if (MyApplication.hasVolcanoes()
                            && MyApplication.getIntPref("notifyVolcanoType") != 1) {
                        subscribe(Topic.VOLCANOES);
                    } else {
                        unsubscribe(Topic.VOLCANOES);
                    }
                } else {
                    unsubscribe(Topic.GENERAL);
                    unsubscribe(Topic.VOLCANOES);
                }

                if (Notifications.hasNotificationsEnabled()) {
                    if (!restricted) {
                        if (MyApplication.getBoolPref("notifyMagUpdates")) {
                            subscribe(Topic.UPDATEDQUAKES);
                        } else {
                            unsubscribe(Topic.UPDATEDQUAKES);
                        }
                        // unconfirmed quakes
                        if (MyApplication.getBoolPref("notifyUnconfQuakes")) {
                            subscribe(Topic.UNCONFIRMEDQUAKES);
                        } else {
                            unsubscribe(Topic.UNCONFIRMEDQUAKES);
                        }
                        // small quakes
                        if (MyApplication.getMinMagShown() < 3) {
                            subscribe(Topic.SMQUAKES);
                        } else {
                            unsubscribe(Topic.SMQUAKES);
                        }
                        // micro quakes
                        if (MyApplication.getMinMagShown() < 2) {
                            subscribe(Topic.MICROQUAKES);
                        } else {
                            unsubscribe(Topic.MICROQUAKES);
                        }
                    } else {
                        unsubscribe(Topic.UPDATEDQUAKES);
                        unsubscribe(Topic.UNCONFIRMEDQUAKES);
                        unsubscribe(Topic.SMQUAKES);
                        unsubscribe(Topic.MICROQUAKES);
                    }

                    // the deprecated old topic
                    if (!MyApplication.getBoolPrefWithDefault("deprec_topic_quakes_unsubscribed", false)) {
                        unsubscribe(Topic.QUAKES_DEPREC);
                    }

                    // quake subtopics
                    subscribe(Topic.QUAKES_MEDIUM);
                    // Together with the medium topic above, this is subscribed whenever
                    // notifications are enabled, restricted or not.
                    subscribe(Topic.QUAKES_LARGE);

                } else {
                    // With notifications off, every quake topic is dropped; the old topic is
                    // skipped once its flag is set.
                    unsubscribe(Topic.UPDATEDQUAKES);
                    unsubscribe(Topic.UNCONFIRMEDQUAKES);
                    unsubscribe(Topic.SMQUAKES);
                    unsubscribe(Topic.MICROQUAKES);

                    if (!MyApplication.getBoolPrefWithDefault("deprec_topic_quakes_unsubscribed", false)) {
                        unsubscribe(Topic.QUAKES_DEPREC);
                    }
                    unsubscribe(Topic.QUAKES_MEDIUM);
                    unsubscribe(Topic.QUAKES_LARGE);
                }

                if (MyApplication.getBoolPref("notifyTsunamis")) {
                    subscribe(Topic.TSUNAMIS);
                } else {
                    unsubscribe(Topic.TSUNAMIS);
                }

            }

            // Means every request was started without an exception; the individual results arrive
            // later through the listeners.
            MyApplication.topicsSubscribed = true;

        } catch (Exception e) {
            DiagnosticReport.log("error subscribing to topics " + e);
            // Any exception while issuing requests leaves the sync marked as not done; requests
            // already issued still complete.
            MyApplication.topicsSubscribed = false;
        }


    }
}
