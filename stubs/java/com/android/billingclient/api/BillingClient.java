// Stand-in for Play Billing's BillingClient (Play Billing 8 API) that answers unpaid: the
// connection sets up fine, queryPurchasesAsync always returns an empty list, product details are
// never fetched (every asked product comes back as UnfetchedProduct PRODUCT_NOT_FOUND), and
// launchBillingFlow fails with BILLING_UNAVAILABLE (also reported to the PurchasesUpdatedListener
// with no purchases); acknowledgePurchase answers ITEM_NOT_OWNED. No purchase is ever made or
// reported. Callbacks come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract boolean isReady();

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            this.pendingPurchasesParams = params;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (pendingPurchasesParams == null) throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            // The context and pending-purchase settings are used only by the checks above and are
            // not kept, whereas Play Billing binds to the Google Play service through the context.
            return new UnpaidBillingClient(listener);
        }
    }

    private static final class UnpaidBillingClient extends BillingClient {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener purchasesListener;
        private volatile boolean connected;

        UnpaidBillingClient(PurchasesUpdatedListener purchasesListener) {
            this.purchasesListener = purchasesListener;
        }

        private static BillingResult result(int code, String message) {
            return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
        }

        private BillingResult disconnected() {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            main.post(() -> {
                connected = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            });
        }

        /**
         * Only the flag changes: nothing in this stub ever calls onBillingServiceDisconnected,
         * which Play Billing calls when its service connection drops.
         */
        @Override
        public void endConnection() {
            connected = false;
        }

        @Override
        public boolean isReady() {
            return connected;
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            main.post(() -> listener.onQueryPurchasesResponse(
                    connected ? result(BillingResponseCode.OK, "") : disconnected(), new ArrayList<>()));
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            main.post(() -> {
                if (!connected) {
                    listener.onProductDetailsResponse(disconnected(),
                            QueryProductDetailsResult.create(Collections.emptyList(), Collections.emptyList()));
                    return;
                }
                List<UnfetchedProduct> unfetched = new ArrayList<>();
                for (QueryProductDetailsParams.Product p : params.getProductList()) {
                    unfetched.add(new UnfetchedProduct(p.getProductId(), p.getProductType(),
                            UnfetchedProduct.StatusCode.PRODUCT_NOT_FOUND));
                }
                listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                        QueryProductDetailsResult.create(Collections.emptyList(), unfetched));
            });
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            BillingResult r = connected
                    ? result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available in this build.")
                    : disconnected();
            main.post(() -> purchasesListener.onPurchasesUpdated(r, null));
            return r;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            main.post(() -> listener.onAcknowledgePurchaseResponse(
                    connected ? result(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase.") : disconnected()));
        }
    }
}
