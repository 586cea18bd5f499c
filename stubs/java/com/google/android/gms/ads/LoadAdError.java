// Stand-in for the Google Mobile Ads SDK's LoadAdError: the error given when an ad fails to load
// (with the stand-in, every load).
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** The error of a stand-in load: no ad is ever served. */
    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", MobileAds.ERROR_DOMAIN);
    }
}
