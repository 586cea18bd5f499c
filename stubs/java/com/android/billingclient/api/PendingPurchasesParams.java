// Stand-in for Play Billing's PendingPurchasesParams: which kinds of pending purchases the app
// supports (given to BillingClient.Builder.enablePendingPurchases).
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    private final boolean oneTimeProducts;
    private final boolean prepaidPlans;

    private PendingPurchasesParams(boolean oneTimeProducts, boolean prepaidPlans) {
        this.oneTimeProducts = oneTimeProducts;
        this.prepaidPlans = prepaidPlans;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean oneTimeProducts;
        private boolean prepaidPlans;

        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            oneTimeProducts = true;
            return this;
        }

        public Builder enablePrepaidPlans() {
            prepaidPlans = true;
            return this;
        }

        public PendingPurchasesParams build() {
            if (!oneTimeProducts) throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            return new PendingPurchasesParams(oneTimeProducts, prepaidPlans);
        }
    }
}
