// Stand-in for the Google Mobile Ads SDK's AdLoadCallback: load callbacks of full-screen ads.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
