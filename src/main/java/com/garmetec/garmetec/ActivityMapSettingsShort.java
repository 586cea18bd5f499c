/*
 * Compact map settings screen that reuses the MapSettingsActivity setup for the sliding panel,
 * minimum level and quick filter, and draws the circle preview from the stored scale. Its
 * more-options button opens ActivityMapSettings and closes this screen. While the screen is
 * resumed it is also DbManager's progress listener, and it turns sync progress callbacks into a
 * percentage on the progress bar.
 */
package com.garmetec.garmetec;

import app.activity.MapSettingsActivity;

import app.data.DbManager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

public class ActivityMapSettingsShort extends MapSettingsActivity implements DbManager.ProgressListener {
	
	
    // maps the progress of both sync phases onto a single progress bar
    @Override
    public boolean shouldContinue(final int mode, final int currentCount) {

        int absoluteCount = 0;
        // Mode 8 subtracts 12903 from the count. Mode 7 adds 6284 up to a count of 8656 (8656 +
        // 6284 = 14940) and is capped at 14940 beyond that. Any other mode returns false and
        // leaves the bar untouched.
        if (mode == 8) {
            absoluteCount = currentCount - 12903;
        } else if (mode == 7) {
            if (currentCount <= 8656) {
                absoluteCount = currentCount + 6284;
            } else {
                absoluteCount = 14940;
            }
        } else return false;

        final ProgressBar pB = (ProgressBar) findViewById(R.id.progress);
        // Integer division truncates before Math.round, so mode 7 with count 1000 gives 7284 * 100
        // / 14940 = 48. Results above 100 are capped.
        int percent = Math.round(absoluteCount * 100 / 14940);
        if (percent > 100) percent = 100;

        pB.setProgress(percent);

        return true;

    }


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On Android Q and later, force-dark is turned off for this window.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getWindow().getDecorView().setForceDarkAllowed(false);
		}

		this.setTitle(R.string.app_name_short);
		this.setContentView(R.layout.activity_mapsettings_interactive);

		this.inflateContent(R.layout.fragment_mapsettings_short);

		if (MyApplication.isEntitled()) {
			detailView.findViewById(R.id.ad_top).setVisibility(View.VISIBLE);
		}

		super.setupSlidingPanel();
		this.drawCirclesWithOptions(MyApplication.getDoublePref("scaleOfEQCircles"), true);

		// Registered here and in onResume, cleared in onPause, so DbManager does not call back into
		// a paused screen.
		DbManager.getInstance().setListener(this);
		super.bindSettingsView();
		super.setupMinLevel();
		super.setupQuickfilter();

		detailView.findViewById(R.id.button_moreoptions).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				Intent intent = new Intent(ActivityMapSettingsShort.this, ActivityMapSettings.class);
				startActivity(intent);
				// Finishing means Back from the full settings screen does not return to this one.
				finish();
			};		
		});		
	}

	@Override
	protected void onResume() {
		super.onResume();
		DbManager.getInstance().setListener(this);
	}

    @Override
	protected void onPause() {
		// The listener is cleared before super.onPause, so no progress callback reaches the screen
		// once it is paused.
		DbManager.getInstance().setListener(null);
		super.onPause();
	}

}
