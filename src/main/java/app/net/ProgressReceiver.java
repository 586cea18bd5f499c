package app.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * ResultReceiver that hands every result to the callbacks registered on its NotificationRegistry
 * channels. Results are delivered on the main thread, so the screens may touch their views.
 */
public class ProgressReceiver extends ResultReceiver {

    private final NotificationRegistry[] channels;

    ProgressReceiver(NotificationRegistry... channels) {
        super(new Handler(Looper.getMainLooper()));
        this.channels = channels;
    }

    /**
     * The receiver for progress while a feed is parsed; null while no screen listens.
     */
    public static ResultReceiver get() {
        return NotificationRegistry.getReceiver();
    }

    boolean hasTargets() {
        for (NotificationRegistry channel : channels) {
            if (!channel.callbacks().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Collected first, so a callback that clears its slot does not change this delivery.
        List<NotificationRegistry.ResultCallback> targets = new ArrayList<>();
        for (NotificationRegistry channel : channels) {
            for (NotificationRegistry.ResultCallback cb : channel.callbacks()) {
                if (!targets.contains(cb)) {
                    targets.add(cb);
                }
            }
        }
        for (NotificationRegistry.ResultCallback cb : targets) {
            cb.onResult(resultCode, resultData);
        }
    }
}
