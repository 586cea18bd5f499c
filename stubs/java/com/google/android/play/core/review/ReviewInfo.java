// Stand-in for Play In-App Review's ReviewInfo: the token of a review flow, handed out by
// ReviewManager.requestReviewFlow and given back to launchReviewFlow.
package com.google.android.play.core.review;

public abstract class ReviewInfo {

    ReviewInfo() {
    }
}
