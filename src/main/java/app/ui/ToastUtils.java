/*
 * Shows a toast from any thread by posting it to the main looper with the application context.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

public abstract class ToastUtils {
    /**
     * A BadTokenException from show is swallowed, so the posted task does not throw.
     */
    private static void showToastSafely(Context appContext, String msg, int dur) {
        try {
            Toast.makeText(appContext, msg, dur).show();
        } catch (WindowManager.BadTokenException ignored) {}
    }

    public static void showToast(Context context, String msg, int dur) {
        // A null context or message shows nothing.
        if (context == null || msg == null) return;
        Context appContext = context.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showToastSafely(appContext, msg, dur));
    }
}
