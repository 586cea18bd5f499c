package com.garmetec.garmetec;

import app.activity.AppInitializer;
import app.activity.Notifications;
import app.activity.SafeClickListener;

import app.data.DbManager;
import app.data.Quake;
import app.data.Volcano;

import app.net.NotificationRegistry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

/**
 * The welcome activity for the app.
 *
 * Handles:
 *     Showing the user the first screen of the app
 *
 */
public final class WelcomeActivity extends LocationActivity
        implements DbManager.ProgressListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressBar progressBar;
    private Runnable hideTimeoutTask;

    private boolean continueShown = false;
    private boolean showNotificationPrompt = true;
    private boolean dialogShowing = false;    // guard to avoid stacking dialogs
    private boolean dialogShown = false;    // mark once shown
    private boolean resumed = false;
    private boolean navigating = false;
    private boolean loadReady = false;
    private boolean timeoutReached = false;
    private boolean permissionPending = false; // the notification permission request awaits its result

    /**
     * Centralized gate to proceed only when everything is ready.
     * WelcomeActivity will only proceed when:
     *   - activity resumed
     *   - dialog is not showing
     *   - not navigating already
     *   - data load ready (loadReady)
     *   - timeout reached
     *   - notification dialog shown (or we don't show a prompt)
     */
    private void checkReady() {
        if (isFinishing() || isDestroyed()) return;

        // If we are visible & not already navigating, not showing dialog
        if (!resumed || dialogShowing || navigating) return;
        if (!loadReady) return;
        if (!timeoutReached) return;

        if (showNotificationPrompt && !dialogShown &&
                !MyApplication.getBoolPrefWithDefault("showNotifications", false)) {
            showNotificationDialog();
            return;
        }

        proceedToMain();
    }

    /**
     * Displays the notification dialog while the activity is in the foreground.
     * For Android 13+, calls requestNotificationPermission().
     * For older versions, initializes notifications directly if user consents.
     */
    private void showNotificationDialog() {
        if (!resumed) return; // do not show when not in foreground
        dialogShowing = true;
        final SafeClickListener dialogListener = SafeClickListener.of(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    MyApplication.putBooleanPref("showNotifications", true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()) {
                        permissionPending = true;
                        requestNotificationPermission();
                        // the permission result callback then calls proceedToMain()
                    } else {
                        Notifications.initNotifications();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            MyApplication.showToast(getString(R.string.enabled_), 1000);
                        }
                        dialogShowing = false;
                        proceedToMain();
                    }
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    MyApplication.putBooleanPref("showNotifications", false);
                    dialogShowing = false;
                    proceedToMain();
                }
            }
        });

        Dialog alertDialog = new AlertDialog.Builder(this, MyApplication.getDialogTheme(this))
                .setIcon(R.drawable.ic_settings_notifications)
                .setTitle(R.string.show_notifications)
                .setMessage(R.string.show_notifications_message)
                .setPositiveButton(R.string.ok, dialogListener)
                .setNegativeButton(R.string.skip, dialogListener)
                .create();

        alertDialog.setOnCancelListener(this::onNotificationDialogCancel);
        alertDialog.setOnDismissListener(this::onNotificationDialogDismiss);
        alertDialog.show();
        dialogListener.attachTo(alertDialog);
        dialogShown = true;
    }

    /**
     * Performs background initialization after the activity starts.
     * <p>
     * Registers the data listeners, shows the loading status
     * and starts the initial data task.
     */
    private void delayedInit() {
        // Listen for data load progress
        DbManager.getInstance().setListener(this);
        NotificationRegistry.getInstance().setListener(this);
        updateDataAge(this.getString(R.string.fetching_volcanoes_));
        if (!MyApplication.hasVolcanoes()) {
            MyApplication.scheduleTaskWithUid(6, 0);
        } else {
            MyApplication.scheduleTaskWithUid(2, 0);
        }
        loadReady = true;
        runOnUiThread(this::checkReady);
    }

    /**
     * Navigates to the main activity once no dialog is pending.
     */
    private void proceedToMain() {
        if (dialogShowing) {
            return;
        }

        if (navigating) {
            return;
        } // already navigating

        // If we should show the prompt but it wasn't shown, show it (one time)
        if (showNotificationPrompt &&
                !dialogShown &&
                !MyApplication.getBoolPrefWithDefault("showNotifications", false)) {
            showNotificationDialog();
            return;
        }

        // Mark first run complete
        MyApplication.putBooleanPref("first_run_done", true);

        // Unregister the listeners
        NotificationRegistry.getInstance().setListener(null);
        DbManager.getInstance().setListener(null);

        // Go directly to MainActivity (terminal screen)
        resumed = false;
        navigating = true;
        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Sets the current progress on the progress bar.
     *
     * @param progress Value between 0 and 100
     */
    private void setProgressValue(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * Triggered when the splash screen timer ends.
     * <p>
     * Marks the timeout as reached and checks whether the activity can proceed.
     */
    private void onTimeout() {
        timeoutReached = true;

        checkReady(); // will navigate if notification dialog not required or already shown
    }

    /**
     * Handler for when the user cancels the notification permission dialog.
     */
    private void onNotificationDialogCancel(DialogInterface dialog) {
        MyApplication.putBooleanPref("showNotifications", false); // user cancelled
        dialogShowing = false;
        checkReady();
    }

    /**
     * Handler for when the notification dialog is dismissed
     */
    private void onNotificationDialogDismiss(DialogInterface dialog) {
        if (dialogShowing && !permissionPending) {
            dialogShowing = false;
            checkReady();
        }
    }

    /**
     * Progress callback from the data layer.
     * <p>
     * Updates the progress bar and enables the continue button past 50%.
     *
     * @param what Type of data being loaded
     */
    @Override
    public boolean shouldContinue(int what, int numberOfVolcanoes) {
        if (!super.tryRefreshCounts(what)) {
            return false;
        }

        int progressPercent = MyApplication.hasVolcanoes()
                ? Math.round(Volcano.insertCount * 100 / 2700)
                : Math.round(Quake.addedCount * 100 / 100);

        if (progressPercent > 100)
            progressPercent = 100;

        // Update the progress bar in transition view
        if (progressBar != null) {
            progressBar.setProgress(progressPercent);
        }

        if (progressPercent > 50 && !continueShown) {
            continueShown = true;
            requestUpdates(true);

            // Enable the continue button on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Allow skipping ahead
                    findViewById(R.id.tvContinue).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            proceedToMain();
                        }
                    });

                }
            });
        }

        return true;
    }

    /**
     * Callback for results delivered to the base activity.
     *
     * @param msgType type of message sent
     * @param results Bundle of data for the message
     */
    @Override
    public void onResult(int msgType, Bundle results) {
        super.onResult(msgType, results);
        if (msgType == 14) {
            loadReady = true;
            runOnUiThread(this::checkReady);
        }
    }

    /**
     * Initializes the activity and starts loading progress.
     * <p>
     * Also picks a longer timeout on the first run.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_transition);

        boolean isEarly = !MyApplication.getBoolPrefWithDefault("first_run_done", false);

        long safetyTimeout = isEarly ? 8000 : 2000;

        // Deferred initialization
        AppInitializer.runWhenStarted(this, this::delayedInit);

        // Progress bar
        progressBar = findViewById(R.id.progressBar);

        final int progress = MyApplication.hasVolcanoes()
                ? Math.round(Volcano.insertCount * 100.0f / Math.max(1, 2700))
                : Math.round(Quake.addedCount * 100.0f / 250);
        final int finalProgress = Math.min(progress, 100);

        if (progressBar != null) {
            final WelcomeActivity activity = this;
            progressBar.post(() -> activity.setProgressValue(finalProgress));
        }

        // Version label at bottom
        TextView version = findViewById(R.id.tvVersion);
        if (version != null) {
            String str = getString(R.string.version) + " (";
            str += (MyApplication.isAllQuakes() ? "1.1.4" : "2.22.4") + "):";
            ((TextView) findViewById(R.id.tvVersion)).setText(str);
        }

        // Enable "Continue" button only if progress > 90%
        if (finalProgress > 90) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            findViewById(R.id.tvContinue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    proceedToMain();
                }
            });
            showNotificationPrompt = false;
        }

        // Delay before checking if data finished loading
        final WelcomeActivity activity = this;
        hideTimeoutTask = () -> activity.onTimeout();
        handler.postDelayed(hideTimeoutTask, safetyTimeout);
    }

    /**
     * Cleans up resources before the activity is destroyed.
     * <p>
     * Runs the cleanup tasks if more than 48 hours have passed since the last cleanup.
     */
    @Override
    protected void onDestroy() {
        if (hideTimeoutTask != null) {
            handler.removeCallbacks(hideTimeoutTask);
        }

        long lastClean = MyApplication.getLongPref("lClean");
        if (System.currentTimeMillis() - lastClean > 48 * 3600 * 1000L) {
            if (lastClean > 0) {
                MyApplication.scheduleTaskWithUid(12, 0);

                if (DbManager.getInstance() != null) {
                    MyApplication.scheduleTaskWithUid(11, 0);
                }
            }
            MyApplication.putLongPref("lClean", System.currentTimeMillis());
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Handles the result of the notification permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MyApplication.putBooleanPref("showNotifications", true);
                Notifications.initNotifications();
            } else {
                MyApplication.putBooleanPref("showNotifications", false);
            }
            dialogShowing = false;
            proceedToMain();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        checkReady();
    }
}
