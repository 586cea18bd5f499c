package com.garmetec.garmetec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class SplashActivity extends Activity {

    /**
     * Called when the activity is first created.
     * <p>
     * Determines whether the app should launch {@link WelcomeActivity} (first run)
     * or {@link MainActivity} (subsequent runs), forwarding any incoming data or extras.
     * </p>
     *
     * @param savedInstanceState Bundle containing the activity's previous state, if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finish right away when not the task root and brought to the front
        // to avoid leaving splash screens lingering in the back stack.
        if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // Determine if the app has already been launched before.
        boolean firstRunDone = MyApplication.getBoolPrefWithDefault("first_run_done", false);

        // Get any incoming intent data.
        Intent incoming = getIntent();
        Bundle extras = (incoming != null) ? incoming.getExtras() : null;

        // Decide which activity to open based on first-run status.
        Intent next = new Intent(this, firstRunDone ? MainActivity.class : WelcomeActivity.class);

        // Forward extras and data from the incoming intent if present.
        if (extras != null) next.putExtras(extras);
        if (Intent.ACTION_VIEW.equals(incoming.getAction())) {
            next.setAction(incoming.getAction());
            next.setData(incoming.getData());
        }

        // Flags:
        // FLAG_ACTIVITY_CLEAR_TOP → close activities above the target.
        // FLAG_ACTIVITY_SINGLE_TOP → reuse existing activity instance if exists on top.
        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Launch the next activity and close SplashActivity.
        startActivity(next);

        finish();
    }
}
