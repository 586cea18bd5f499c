// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback: events of a shown
// full-screen ad (never called by the stand-in, which shows no ad).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
