// Stand-in for the User Messaging Platform's ConsentForm: a loaded consent form (the stand-in
// never loads one, see UserMessagingPlatform.loadConsentForm).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    void show(Activity activity, OnConsentFormDismissedListener listener);
}
