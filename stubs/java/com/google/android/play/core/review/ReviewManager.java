// Stand-in for Play In-App Review's ReviewManager: requestReviewFlow yields a ReviewInfo;
// launchReviewFlow completes without showing anything (there is no Play Store to rate in).
// Results are play-services-tasks Tasks.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public interface ReviewManager {

    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
