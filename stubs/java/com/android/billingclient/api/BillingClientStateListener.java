// Stand-in for Play Billing's BillingClientStateListener: told when the billing connection is set
// up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
