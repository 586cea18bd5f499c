// Stand-in for the Google Mobile Ads SDK's InitializationStatus: the outcome of
// MobileAds.initialize (the stand-in has no ad-network adapters to report).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
