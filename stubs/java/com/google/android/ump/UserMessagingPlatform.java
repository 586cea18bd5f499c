// Stand-in for the User Messaging Platform (Google's consent SDK). There is no consent server:
// getConsentInformation returns one process-wide ConsentInformation whose info update succeeds
// (on the main looper) with status NOT_REQUIRED and no form available; loadConsentForm fails with
// "no available form". Callbacks come on the main looper as with the SDK.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final StandInConsentInformation INFO = new StandInConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return INFO;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        MAIN.post(() -> {
            if (onFailure != null) {
                onFailure.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INVALID_OPERATION,
                        "No available form can be built."));
            }
        });
    }

    private static final class StandInConsentInformation implements ConsentInformation {
        private volatile int status = ConsentStatus.UNKNOWN;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            MAIN.post(() -> {
                status = ConsentStatus.NOT_REQUIRED;
                if (onSuccess != null) onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return false;
        }

        @Override
        public void reset() {
            status = ConsentStatus.UNKNOWN;
        }
    }
}
