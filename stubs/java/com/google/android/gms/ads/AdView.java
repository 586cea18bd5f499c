// Stand-in for the Google Mobile Ads SDK's AdView: a banner view (a FrameLayout, usable from XML
// layouts) that shows nothing. loadAd never delivers an ad: the listener's onAdFailedToLoad is
// called on the main looper with a no-fill error.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdSize(AdSize size) {
        if (adSize != null) throw new IllegalStateException("The ad size can only be set once on AdView.");
        adSize = size;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String id) {
        if (adUnitId != null) throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        adUnitId = id;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        loading = true;
        mainHandler.post(() -> {
            loading = false;
            if (!destroyed && adListener != null) adListener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Empty in this stub, as is resume below, unlike the Mobile Ads SDK, where pause and resume
     * halt and restart the banner's processing and refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
