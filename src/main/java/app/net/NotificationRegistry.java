package app.net;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Hub between the background workers and the screens. Workers take a ResultReceiver from
 * getReceiver() (or getWebViewReceiver()) and send a result code with a Bundle; the screens that
 * registered a ResultCallback get onResult(code, bundle) on the main thread.
 * <p>
 * There are three channels: the main one (getInstance) with a slot for the main activity, one for
 * a listener (the welcome screen) and one for a callback (the upgrade screen); a tsunami channel
 * (forTsunamis) for the tsunami list; and a volcano channel (forVolcanoes) for the volcano news
 * screen. Callbacks are held weakly, so a screen that is gone without clearing its slot is
 * dropped.
 */
public final class NotificationRegistry {

    /**
     * Implemented by the screens that want worker results.
     */
    public interface ResultCallback {
        void onResult(int resultCode, Bundle resultData);
    }

    private static final NotificationRegistry MAIN = new NotificationRegistry();
    private static final NotificationRegistry TSUNAMIS = new NotificationRegistry();
    private static final NotificationRegistry VOLCANOES = new NotificationRegistry();

    // Results from the workers reach the main and the tsunami channel; the single-volcano update
    // goes to the volcano channel through getWebViewReceiver.
    private static final ProgressReceiver WORKER_RECEIVER = new ProgressReceiver(MAIN, TSUNAMIS);
    private static final ProgressReceiver VOLCANO_RECEIVER = new ProgressReceiver(VOLCANOES);

    private volatile WeakReference<ResultCallback> activity;
    private volatile WeakReference<ResultCallback> listener;
    private volatile WeakReference<ResultCallback> callback;

    private NotificationRegistry() {
    }

    public static NotificationRegistry getInstance() {
        return MAIN;
    }

    public static NotificationRegistry forTsunamis() {
        return TSUNAMIS;
    }

    public static NotificationRegistry forVolcanoes() {
        return VOLCANOES;
    }

    /**
     * The receiver the workers report to. Null while no screen of the main or tsunami channel is
     * registered, so a worker in the background sends nothing.
     */
    public static ResultReceiver getReceiver() {
        return WORKER_RECEIVER.hasTargets() ? WORKER_RECEIVER : null;
    }

    /**
     * The receiver for the volcano news screen. Null while that screen is not registered.
     */
    public static ResultReceiver getWebViewReceiver() {
        return VOLCANO_RECEIVER.hasTargets() ? VOLCANO_RECEIVER : null;
    }

    /**
     * The main activity; null clears it.
     */
    public void setActivity(ResultCallback activity) {
        this.activity = activity == null ? null : new WeakReference<>(activity);
    }

    /**
     * A screen listening on this channel; null clears it.
     */
    public void setListener(ResultCallback listener) {
        this.listener = listener == null ? null : new WeakReference<>(listener);
    }

    /**
     * A further screen on this channel (the upgrade screen); null clears it.
     */
    public void setCallback(ResultCallback callback) {
        this.callback = callback == null ? null : new WeakReference<>(callback);
    }

    /**
     * The registered callbacks, each once even when it holds several slots.
     */
    List<ResultCallback> callbacks() {
        List<ResultCallback> result = new ArrayList<>(3);
        addCallback(result, activity);
        addCallback(result, listener);
        addCallback(result, callback);
        return result;
    }

    private static void addCallback(List<ResultCallback> result, WeakReference<ResultCallback> ref) {
        ResultCallback cb = ref == null ? null : ref.get();
        if (cb != null && !result.contains(cb)) {
            result.add(cb);
        }
    }
}
