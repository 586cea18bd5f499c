// Stand-in for Play Billing's ProductDetailsResponseListener: the answer to
// queryProductDetailsAsync (Play Billing 8 form, with a QueryProductDetailsResult).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
