/*
 * Connects to Play Billing once per process, loads details and prices for one in-app and four
 * subscription products, writes which of them the user owns into boolean preferences, and starts
 * purchase flows. A successful setup sends two detail batches and two ownership queries. Each
 * group has a counter that its async callbacks decrement, and only the last callback of a group
 * finishes it: details end in notifyReady or notifyError, ownership ends in updateEntitlements.
 * Purchases from both the ownership queries and onPurchasesUpdated go through handlePurchases,
 * which grants and acknowledges completed ones. Listeners and the foreground activity are held
 * weakly, and the last ready or error state is replayed to each new listener.
 */
package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;
import com.garmetec.garmetec.MyApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class BillingManager implements PurchasesUpdatedListener {

    private final static String TAG = "Billing";

    /**
     * These strings are the keys for details, prices and ownership, and are fixed once at class
     * load from MyApplication.isAllQuakes().
     */
    public static final String LIFETIME_SKU =
            MyApplication.isAllQuakes() ? "allquakes_pro_lifetime" : "upgrade_lifetime";
    public static final String SUB_3MONTHS_SKU =
            MyApplication.isAllQuakes() ? "allquakes.pro.3months" : "upgrade_3months";
    public static final String SUB_12MONTHS_SKU =
            MyApplication.isAllQuakes() ? "allquakes.pro.12months" : "upgrade_12months";

    /**
     * The two premium IDs are handled like the other subscriptions: they are queried as subs,
     * priced from their first offer and written to preferences by updateEntitlements.
     */
    public static final String PREMIUM_1MONTH_SKU = MyApplication.isAllQuakes() ? "premium_notification_delivery.1month" : "premium_notification_delivery"; // SUBS product ID
    public static final String PREMIUM_12MONTHS_SKU = MyApplication.isAllQuakes() ? "premium_notification_delivery.12months" : "premium_notifications_yearly"; // SUBS product ID

    public static int STATE_NOT_LOADED = -1;
    public static int STATE_LOADING = -2;
    public static int STATE_FAILED = -3;
    public static int STATE_CANCELLED = -4;
    public static int STATE_DISCONNECTED = -5;


    /**
     * onBillingError receives every failure message, including setup, query, cancel and
     * pending-purchase notices. onPurchaseCompleted fires only after this class acknowledges a
     * purchase.
     */
    public interface BillingListener {
        void onBillingReady();
        void onBillingError(String error);
        void onPurchaseCompleted(String sku);
    }

    private final BillingClient billingClient;
    private final Context appContext;

    /**
     * It is volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static BillingManager instance;

    /**
     * This is true from a finished details round until the next notifyError, and addListener reads
     * it together with lastError to replay state.
     */
    private boolean ready = false;
    private String lastError = null;
    /**
     * The reference is weak so a finished activity can be garbage collected; launchPurchaseFlow
     * reports an error when get() returns null.
     */
    private WeakReference activityRef = new WeakReference<Activity>(null);
    /**
     * Listeners are held weakly, so a caller must keep its own strong reference, or the listener
     * may be collected and silently dropped.
     */
    private final Set listeners = new HashSet<WeakReference<BillingListener>>();

    /**
     * Both maps are keyed by product ID and filled only by onProductDetailsResponse; entries from
     * earlier rounds stay unless they are overwritten.
     */
    private final Map productDetails = new HashMap<String, ProductDetails>();
    private final Map prices = new HashMap<String, String>();

    // Track purchase token -> sku mapping for acknowledgment callbacks
    private final Map pendingSkusByToken = new HashMap<String, String>();

    // Track all currently-owned SKUs across in-app and subscription queries
    private final Set ownedSkus = new HashSet<String>();

    /**
     * Example: queryPurchases sets this to 2, the in-app callback lowers it to 1, and the subs
     * callback lowers it to 0, which triggers updateEntitlements.
     */
    private int pendingQueries = 0;
    private boolean queryFailed = false; // set true if any entitlement query fails

    private int pendingDetailQueries = 0;

    private BillingManager(Context context) {
        this.appContext = context;
        this.billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        startConnection();
    }

    /**
     * The unsynchronized null check keeps later calls lock-free, and the second check inside the
     * lock stops two threads that both saw null from building two clients. The context passed on
     * later calls is ignored.
     */
    public static BillingManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The counter is raised before each request because the response callback lowers it and
     * signals when it reaches 0, so it ends at 2 after both batches are sent.
     */
    private void queryAllProductDetails() {
        pendingDetailQueries = 0; // reset on reconnection

        // Subscriptions
        List subQueryList = new ArrayList();
        for (String sub : new String[]{
                BillingManager.SUB_3MONTHS_SKU,
                BillingManager.SUB_12MONTHS_SKU,
                BillingManager.PREMIUM_1MONTH_SKU,
                BillingManager.PREMIUM_12MONTHS_SKU}) {
            subQueryList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sub).setProductType("subs").build());
        }
        if (!subQueryList.isEmpty()) {
            pendingDetailQueries++;
            queryProductDetailsAsync(subQueryList);
        }

        // In-app
        List inAppQueryList = new ArrayList();
        inAppQueryList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(BillingManager.LIFETIME_SKU).setProductType("inapp").build());
        if (!inAppQueryList.isEmpty()) {
            pendingDetailQueries++;
            queryProductDetailsAsync(inAppQueryList);
        }
    }

    private void queryProductDetailsAsync(List productList) {
        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        // The response for this batch goes to onProductDetailsResponse, which stores the results
        // and counts the batch as done.
        billingClient.queryProductDetailsAsync(params, this::onProductDetailsResponse);
    }

    /**
     * removeIf exists only from API 24, so on older devices nothing is pruned here, and collected
     * entries leave only through the notify methods or removeListener.
     */
    private void pruneListeners() {
        if (Build.VERSION.SDK_INT >= 24) {
            listeners.removeIf(new Predicate() {
                public boolean test(Object mbr) {
                    return isCollected((WeakReference) mbr);
                }
            });
        }
    }

    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult res) {
                // Code 0 is OK in the billing library; setup then loads details and purchases, and
                // any other code is reported as an error.
                if (res.getResponseCode() == 0) {
                    queryAllProductDetails();
                    queryPurchases(); // initial entitlement sync
                } else {
                    notifyError("Billing setup failed: " + res.getDebugMessage());
                }
            }
            @Override public void onBillingServiceDisconnected() {
                notifyError("Billing service disconnected, attempting reconnect");
                // Each disconnect reports an error and then starts a fresh connection with a new
                // state listener.
                startConnection(); // best-effort reconnect
            }
        });
    }

    /**
     * The set is cleared and the counter set to 2 before either request is sent, because each
     * callback decrements the counter and reads the set.
     */
    public void queryPurchases() {
        ownedSkus.clear();
        queryFailed = false;
        pendingQueries = 2;
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                this::onPurchasesQueried
        );
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                this::onPurchasesQueried
        );
    }

    public void setActivity(Activity a) { activityRef = new WeakReference<Activity>(a); }

    /**
     * The reference is cleared only when the given activity is the current one, so an older screen
     * being torn down cannot clear a newer screen set after it.
     */
    public void clearActivity(Activity a) {
        Activity cur = (Activity) activityRef.get();
        if (cur == a) {
            activityRef.clear();
        }
    }

    /**
     * Adding the same listener twice stores two distinct weak references, since WeakReference does
     * not override equals, so that listener is then called twice per event.
     */
    public void addListener(BillingListener listener) {
        pruneListeners();
        listeners.add(new WeakReference(listener));

        // Replay current state to the listener
        if (ready) {
            listener.onBillingReady();
        } else if (lastError != null) {
            listener.onBillingError(lastError);
        }
    }

    /**
     * Entries are matched by identity, and any collected entries found along the way are dropped
     * too.
     */
    public void removeListener(BillingListener listener) {
        if (Build.VERSION.SDK_INT >= 24) {
            listeners.removeIf(new Predicate() {
                public boolean test(Object mbr) {
                    return matchesOrCollected(listener, (WeakReference) mbr);
                }
            });
        } else {
            // No removeIf on pre-24, so remove matching or collected entries by hand
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                if (matchesOrCollected(listener, (WeakReference) it.next())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The result is an empty string when details for the SKU have not loaded or its batch failed.
     */
    public String getPrice(String sku) {
        String price = (String) prices.get(sku);
        return price == null ? "" : price;
    }

    /**
     * The SKU's details must already be loaded and an activity must be set through setActivity; if
     * either is missing, the method reports an error and no flow starts.
     */
    public void launchPurchaseFlow(String sku) {
        ProductDetails d = (ProductDetails) productDetails.get(sku);
        if (d == null) {
            notifyError("Product not found: " + sku);
            return;
        }

        Activity act = (Activity) activityRef.get();
        if (act == null) {
            notifyError("No foreground activity to launch billing UI.");
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder item = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d);

        // Subscriptions need an offer token, so the first offer is used, the same one whose first
        // pricing phase gives getPrice its value. One-time products need no token.
        if ("subs".equals(d.getProductType())) {
            ProductDetails.SubscriptionOfferDetails off = getSubscriptionOffer(d);
            if (off == null) {
                notifyError("No eligible offer for " + sku);
                return;
            }
            item.setOfferToken(off.getOfferToken());
        }

        BillingFlowParams flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(item.build())).build();
        // The outcome of the flow arrives later through onPurchasesUpdated.
        billingClient.launchBillingFlow(act, flow);
    }

    // IAP
    @Override
    public void onPurchasesUpdated(BillingResult res, List purchases) {
        // Code 1 is USER_CANCELED. An OK code with a null list falls through to the failure
        // branch.
        if (res.getResponseCode() == 0 && purchases != null) {
            handlePurchases(purchases);
        } else if (res.getResponseCode() == 1) {
            notifyError("Purchase canceled by user");
        } else {
            notifyError("Purchase failed: " + res.getDebugMessage());
        }
    }

    /**
     * This callback serves both ownership queries. Success adds the products of each purchase to
     * ownedSkus and then runs handlePurchases; failure marks the whole round as failed.
     */
    private void onPurchasesQueried(BillingResult result, List purchases) {
        if (result.getResponseCode() == 0) {
            if (purchases != null) {
                for (Purchase p : (List<Purchase>) purchases) {
                    ownedSkus.addAll(p.getProducts()); // collect SKUs
                }
            }
            handlePurchases(purchases);
        } else {
            queryFailed = true;
            notifyError("Purchase query failed: " + result.getDebugMessage());
        }
        // The countdown runs after both branches so that a failed query still counts; otherwise
        // the round would never finish.
        if (--pendingQueries == 0) {
            updateEntitlements();
        }
    }

    /**
     * Writes an explicit owned or not-owned value for each of the five SKUs, so a SKU missing from
     * both results is set to not owned. ownedSkus holds every returned purchase, whatever its
     * p.getPurchaseState() value.
     */
    private void updateEntitlements() {
        // Only update if all queries succeeded
        if (queryFailed) return;

        // Example: the in-app query succeeds with lifetime owned and the subs query succeeds with
        // nothing, so lifetime becomes true and the four subscription keys become false.
        final String[] allSkus = new String[]{
                LIFETIME_SKU,
                SUB_3MONTHS_SKU,
                SUB_12MONTHS_SKU,
                PREMIUM_1MONTH_SKU,
                PREMIUM_12MONTHS_SKU,
        };

        for (String sku : allSkus) {
            boolean hasSku = ownedSkus.contains(sku);
            MyApplication.putBooleanPref(sku, hasSku);
        }
    }

    /**
     * Both the ownership queries and onPurchasesUpdated call this, so an owned purchase is
     * processed again on each sync; the isAcknowledged check stops a second acknowledgement.
     */
    private void handlePurchases(List purchases) {
        if (purchases == null)
            return;

        for (Purchase p : (List<Purchase>) purchases) {
            // map token -> sku (the last one wins)
            for (String sku : p.getProducts()) {
                // Example: a purchase with products A then B maps its token to B, which is the
                // name onAcknowledged later reports.
                pendingSkusByToken.put(p.getPurchaseToken(), sku);
            }

            // act on purchase state
            switch (p.getPurchaseState()) {
                // State 1 is PURCHASED, and each of its products is granted in preferences at
                // once, before any acknowledgement completes.
                case 1: {
                    // ACK if not yet acknowledged
                    for (String sku : p.getProducts()) {
                        MyApplication.putBooleanPref(sku,true);
                    }
                    if (!p.isAcknowledged()) {
                        AcknowledgePurchaseParams ack =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(p.getPurchaseToken())
                                        .build();

                        // The lambda captures p so that onAcknowledged can look up its token.
                        billingClient.acknowledgePurchase(ack, result -> onAcknowledged(p, result));
                    }
                    break;
                }

                // State 2 is PENDING: nothing is granted, and the notice goes through notifyError,
                // which also sets ready to false.
                case 2: {
                    notifyError("Purchase is pending. You\u2019ll get access once the payment completes.");
                    break;
                }

                default: {
                    // log it and ignore
                    Log.w(TAG, "Purchase in UNSPECIFIED_STATE for token=" + p.getPurchaseToken());
                    break;
                }
            }
        }
    }

    /**
     * Falls back to "(unknown)" when the token has no mapping. When result.getResponseCode() is 0,
     * notifyPurchased fires even with that value.
     */
    private void onAcknowledged(Purchase p, BillingResult result) {
        String sku = (String) pendingSkusByToken.get(p.getPurchaseToken());
        if (result.getResponseCode() == 0) {
            if (sku == null) {
                sku = "(unknown)";
            }
            notifyPurchased(sku);
        } else {
            notifyError("Acknowledge failed: " + result.getDebugMessage());
        }
    }

    /**
     * Details and prices are stored under d.getProductId(). launchPurchaseFlow and getPrice look them up by
     * the SKU constants, so the keys must match. A failed batch is only logged, and the counter
     * still decrements. Details kept from earlier rounds also count toward ready.
     */
    private void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details) {
        if (result.getResponseCode() == 0 && details != null) {
            if (details.getProductDetailsList() != null) {
                for (ProductDetails d : details.getProductDetailsList()) {
                    productDetails.put(d.getProductId(), d);
                    // Subscriptions are priced from the first phase of their first offer, and
                    // one-time products from their one-time offer.
                    String price = "subs".equals(d.getProductType()) ? getSubscriptionPrice(d) : getOneTimePrice(d);
                    if (price == null) {
                        price = "";
                    }

                    prices.put(d.getProductId(), price);
                }
            }

            // Log unfetched product IDs
            if (details.getUnfetchedProductList() != null && !details.getUnfetchedProductList().isEmpty()) {
                for (UnfetchedProduct unfetched : details.getUnfetchedProductList()) {
                    Log.w(TAG, "Unfetched product id=" + unfetched.getProductId()
                            + " type=" + unfetched.getProductType()
                            + " statusCode=" + unfetched.getStatusCode());
                }
            }
        } else {
            Log.w(TAG, "Product details query failed: " + result.getDebugMessage());
        }

        // Example: the two batches set the counter to 2. If the subs batch fails and the in-app
        // batch returns the lifetime product, the second response brings the counter to 0 with one
        // stored entry, so notifyReady fires.
        if (--pendingDetailQueries == 0) {
            if (!productDetails.isEmpty()) {
                notifyReady();
            } else {
                notifyError("No product details found");
            }
        }
    }

    private static boolean isCollected(WeakReference mbr) {
        return mbr.get() == null;
    }

    /**
     * The match uses ==, so a different but equal listener stays registered.
     */
    private static boolean matchesOrCollected(BillingListener listener, WeakReference mbr) {
        BillingListener l = (BillingListener) mbr.get();
        return l == null || l == listener;
    }

    private void notifyReady() {
        ready = true;
        lastError = null;
        // iterate over a snapshot to avoid CME
        for (WeakReference ref : new HashSet<WeakReference>(listeners)) {
            BillingListener l = (BillingListener) ref.get();
            if (l == null) {
                listeners.remove(ref);
            } else {
                l.onBillingReady();
            }
        }
    }

    /**
     * This leaves ready and lastError unchanged.
     */
    private void notifyPurchased(String sku) {
        for (WeakReference ref : new HashSet<WeakReference>(listeners)) {
            BillingListener l = (BillingListener) ref.get();
            if (l == null) {
                listeners.remove(ref);
            } else {
                l.onPurchaseCompleted(sku);
            }
        }
    }

    /**
     * Every error sets ready to false and becomes the message replayed to new listeners.
     */
    private void notifyError(String msg) {
        ready = false;
        lastError = msg;
        for (WeakReference ref : new HashSet<WeakReference>(listeners)) {
            BillingListener l = (BillingListener) ref.get();
            if (l == null) {
                listeners.remove(ref);
            } else {
                l.onBillingError(msg);
            }
        }
    }

    // Helpers
    private String getOneTimePrice(ProductDetails d) {
        // The result is an empty string when the product has no one-time offer.
        ProductDetails.OneTimePurchaseOfferDetails offer = d.getOneTimePurchaseOfferDetails();
        return (offer != null) ? offer.getFormattedPrice() : "";
    }

    /**
     * The result is an empty string when the product has no offers or the first offer has no
     * phases.
     */
    private String getSubscriptionPrice(ProductDetails d) {
        List offers = d.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return "";
        } else {
            ProductDetails.SubscriptionOfferDetails o = (ProductDetails.SubscriptionOfferDetails) offers.get(0);
            List<ProductDetails.PricingPhase> phases = null;
            if (o.getPricingPhases() != null) {
                phases = o.getPricingPhases().getPricingPhaseList();
            }

            return (phases == null || phases.isEmpty()) ? "" : ((ProductDetails.PricingPhase) phases.get(0)).getFormattedPrice();
        }
    }

    /**
     * This returns null when there are no offers, and launchPurchaseFlow then stops with an error.
     */
    private ProductDetails.SubscriptionOfferDetails getSubscriptionOffer(ProductDetails d) {
        List offers = d.getSubscriptionOfferDetails();
        return (offers == null || offers.isEmpty()) ? null : (ProductDetails.SubscriptionOfferDetails) offers.get(0);
    }
}
