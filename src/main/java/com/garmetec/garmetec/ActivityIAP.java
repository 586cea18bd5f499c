/*
 * Runs the upgrade screen: price buttons for the billing products, a free-trial option, token
 * entry and the current entitlement state. onCreate sets up the fixed views and labels, and
 * onResume registers with the BillingManager and the NotificationRegistry; onPause undoes both.
 * updateViews redraws every box from MyApplication's entitlement state. Prices arrive through
 * onBillingReady, which fills the price texts and enables the price views, and token results are
 * handled by onResult under request code 1. Titles and the expiry boxes depend on renewMode, which
 * is read once from the renew extra.
 */
package com.garmetec.garmetec;

import app.activity.BaseActivity;

import app.billing.BillingManager;

import app.net.NotificationRegistry;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ActivityIAP extends BaseActivity implements BillingManager.BillingListener, NotificationRegistry.ResultCallback {

    /**
     * True only between an onResume that registered with the BillingManager and the next onPause;
     * it decides whether onPause has anything to unregister.
     */
    private boolean billingBound = false;
    private BillingManager billingClient;
    /**
     * Set while a token request is outstanding, so repeated taps on the send button don't start a
     * second request; onResult clears it.
     */
    private boolean tokenSubmitting = false;
    /**
     * Tracks whether the token field holds exactly 8 characters; only disableSubmit and
     * enableSubmit change it.
     */
    private boolean tokenValid = false;
    private boolean renewMode = false;
    /**
     * Lets the lifetime label switch to its two-line layout at most once per activity instance.
     */
    private boolean priceLayoutPending = true;

    private String lifetimePriceText ="";
    private String annualPriceText ="";
    private String monthlyPriceText ="";

    Button purchaseButton;
    TextView annualPriceView;
    TextView monthlyPriceView;
    TextView lifetimePriceView;
    TextView statusView;
    TextView trialHintView;
    TextView manageView;
    /**
     * Only dims the send button and does not disable it, so the click handler relies on tokenValid
     * to ignore taps.
     */
    private void disableSubmit(){
        findViewById(R.id.sendTokenButton).setAlpha(0.4f);
        tokenValid = false;
    }

    private void enableSubmit(){
        findViewById(R.id.sendTokenButton).setAlpha(1f);
        tokenValid = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap);

        renewMode = getIntent().getBooleanExtra("renew", false);
        // Records when the screen was opened, in milliseconds since the epoch.
        MyApplication.lastIapOpened = System.currentTimeMillis();

        if (!renewMode)
            setTitle(R.string.title_buy);
        else
            setTitle(getString(R.string.title_renew));

        trialHintView = (TextView)findViewById(R.id.trialTextView);
        monthlyPriceView = (TextView)findViewById(R.id.monthlyPriceTextView);
        annualPriceView = (TextView)findViewById(R.id.annualPriceTextView);
        lifetimePriceView = (TextView)findViewById(R.id.lifetimePriceTextView);
        // The three price views start disabled, and the buy handlers ignore taps until
        // refreshPrices enables them once prices have loaded.
        lifetimePriceView.setEnabled(false);
        annualPriceView.setEnabled(false);
        monthlyPriceView.setEnabled(false);
        purchaseButton = (Button)findViewById(R.id.purchaseButton);
        manageView = (TextView)findViewById(R.id.manageSubscriptionText);
        statusView = (TextView) findViewById(R.id.priceStatusTextView);
        if(MyApplication.tokensEnabled()) {
            final EditText tokenField = (EditText) findViewById(R.id.tokenbox);
            disableSubmit();
            tokenField.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    // Any length other than 8 dims the button again and shows the format toast
                    // after every such edit. For example, typing the 8th character enables
                    // submission, and a 9th disables it again.
                    if (s.length() != 8) {
                        disableSubmit();
                        MyApplication.showToast("The token should have 8 alphanumeric characters (A-Z and 0-9).", 3000);
                    } else
                        enableSubmit();
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Repeats the same length check while the text changes; the toast is left to
                    // afterTextChanged.
                    if (s.length() != 8) disableSubmit();
                    else enableSubmit();
                }

            });
            findViewById(R.id.sendTokenButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submission needs no request in flight and a valid length. Because
                    // disableSubmit also clears tokenValid, the button stays dimmed after a result
                    // until the text changes again.
                    if (!tokenSubmitting && tokenValid) {
                        tokenSubmitting = true;
                        disableSubmit();
                        String tkn = tokenField.getText().toString();
                        findViewById(R.id.tokenProgressBar).setVisibility(View.VISIBLE);
                        findViewById(R.id.tokenResultTextView).setVisibility(View.GONE);
                        MyApplication.scheduleTaskWithToken(15, tkn);
                    }
                }
            });
        }

        findViewById(R.id.trialExtendbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens this same screen with renew set. finish is called first, so the renew
                // copy replaces the current screen instead of sitting on top of it.
                Intent iap2 = new Intent(getApplicationContext(), ActivityIAP.class);
                iap2.putExtra("renew",true);
                finish();
                startActivity(iap2);
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

        refreshLabels();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Unregisters only what onResume registered. billingBound is reset in every case, so a
        // repeated onPause skips the unregister step.
        if(billingBound) {
            if(billingClient!=null){
                billingClient.clearActivity(this);
                billingClient.removeListener(this);
            }
        }
        billingBound=false;
        super.onPause();
        // Drops the registry callback so that results no longer reach this paused screen.
        NotificationRegistry.getInstance().setCallback(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationRegistry.getInstance().setCallback(this);
        // proSource 1 or 2 skip billing entirely, which leaves the price views without click
        // handlers.
        if(MyApplication.proSource==1 || MyApplication.proSource==2){
            billingBound=false;
        }
        else {
            // Registers this activity and its listener with the shared BillingManager on every
            // resume; onPause removes them.
            billingClient = BillingManager.getInstance(this);
            billingClient.setActivity(this);
            billingClient.addListener(this);
            billingBound=true;
            findViewById(R.id.trialTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.geoalerts.upgrade"));
                    startActivity(intent);
                }
            });
            TextView trialButton = (TextView) findViewById(R.id.trialButton);
            // The trial click handler is attached only while a trial can still be started.
            if(MyApplication.canStartFreeTrial()){
                trialButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the trial to end 14 days from now (1000*60*60*24*14 = 1,209,600,000
                        // ms), stores that time and redraws so the trial state appears.
                        MyApplication.freeTrialExpiry = System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 14);
                        MyApplication.putLongPref("user_freeTrial_expiry", MyApplication.freeTrialExpiry);
                        updateViews();
                    }
                });
            }
            monthlyPriceView.setOnClickListener(v -> buyMonthly(v));
            annualPriceView.setOnClickListener(v -> buyAnnual(v));
            lifetimePriceView.setOnClickListener(v -> buyLifetime(v));
        }
        manageView.setOnClickListener(v -> openSubscriptions(v));
        // Runs on every resume, so entitlement changes made elsewhere show up when the user
        // returns.
        updateViews();
    }

    private void refreshLabels() {
        updateLabels(true);
    }

    /**
     * With multiline true, the product label and price are joined by a space; with false, by a
     * newline. An empty price text leaves only the product label.
     */
    private void updateLabels(boolean multiline) {
        if(!lifetimePriceText.isEmpty()) {
            if(!multiline) {
                lifetimePriceView.setText(getString(R.string.lifetime_label) + "\n" + lifetimePriceText);
            }
            else {
                lifetimePriceView.setText(getString(R.string.lifetime_label) + " " + lifetimePriceText);
                // After layout, if the space-joined lifetime label wraps onto more than one line,
                // the labels are redrawn once with newlines. The listener removes itself on its
                // first call that has a layout, and priceLayoutPending blocks any further redraw.
                lifetimePriceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Without a layout the line count is unknown, so the listener stays
                        // registered for the next layout pass.
                        if (lifetimePriceView.getLayout() == null) {
                            return;
                        }
                        int lines = lifetimePriceView.getLayout().getLineCount();
                        if (lifetimePriceView.getViewTreeObserver().isAlive()) {
                            lifetimePriceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        if (lines > 1 && priceLayoutPending) {
                            priceLayoutPending = false;
                            updateLabels(false);
                        }
                    }
                });
            }
        }
        else lifetimePriceView.setText(getString(R.string.lifetime_label));
        if(!annualPriceText.isEmpty()) {
            if(!multiline) annualPriceView.setText(getString(R.string.annual_label) + "\n" + annualPriceText);
            else annualPriceView.setText(getString(R.string.annual_label) + " " + annualPriceText);
        }
        else annualPriceView.setText(getString(R.string.annual_label));
        if(!monthlyPriceText.isEmpty()) {
            // The monthly price also goes into the trial hint; neither the monthly label nor the
            // trial text ever switches to the newline layout.
            monthlyPriceView.setText(getString(R.string.monthly_label)+" "+monthlyPriceText);
            trialHintView.setText(getString(R.string.trial_price_tag)+" "+monthlyPriceText);
        }
        else {
            monthlyPriceView.setText(getString(R.string.monthly_label));
            trialHintView.setText(getString(R.string.trial_price_tag));
        }
    }

    /**
     * Posted to the UI thread once prices are known. It redraws the labels and views and only then
     * makes the price views clickable.
     */
    private void refreshPrices() {
        updateLabels(true);
        updateViews();
        lifetimePriceView.setEnabled(true);
        annualPriceView.setEnabled(true);
        monthlyPriceView.setEnabled(true);
    }

    private void onPurchaseFailed() {
        MyApplication.showToast(getString(R.string.restore_failed), 1);
        updateViews();
    }

    /**
     * Can be called from any thread, because the update is posted to the UI thread; an empty
     * string hides the status view.
     */
    public void setStatus(final String t){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(t);
                if(t.isEmpty())statusView.setVisibility(View.GONE);
                else statusView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBillingError(String msg){
        setStatus(msg);
    }

    @Override
    public void onBillingReady(){

        // Billing may report ready after the screen has closed; returning here keeps the prices
        // from being applied to a finishing or destroyed activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        lifetimePriceText = billingClient.getPrice(BillingManager.SUB_12MONTHS_SKU);
        annualPriceText = billingClient.getPrice(BillingManager.SUB_3MONTHS_SKU);
        monthlyPriceText = billingClient.getPrice(BillingManager.LIFETIME_SKU);
        // The price texts are set on the calling thread, but the view refresh is posted to the UI
        // thread.
        runOnUiThread(() -> refreshPrices());
    }

    @Override
    public void onPurchaseCompleted(String productId) {
        // Stores a true boolean preference keyed by the product id, the same kind of key that
        // getAvailableSku reads.
        MyApplication.putBooleanPref(productId, true);

        runOnUiThread(() -> onPurchaseFailed());
    }

    private void buyMonthly(View view) {
        if(!view.isEnabled())
            return; //ignore when prices have not yet been loaded
        billingClient.launchPurchaseFlow(BillingManager.LIFETIME_SKU);
    }

    private void buyAnnual(View view) {
        if(!view.isEnabled())
            return; //ignore when prices have not yet been loaded
        billingClient.launchPurchaseFlow(BillingManager.SUB_3MONTHS_SKU);
    }

    private void buyLifetime(View view) {
        if(!view.isEnabled())
            return; //ignore when prices have not yet been loaded
        billingClient.launchPurchaseFlow(BillingManager.SUB_12MONTHS_SKU);
    }

    /**
     * Returns the first SKU whose stored flag is true, checked in the order written, or null when
     * none is set; a default of false covers missing preferences.
     */
    private String getAvailableSku() {
        if (MyApplication.getBoolPrefWithDefault(BillingManager.SUB_12MONTHS_SKU, false)) {
            return BillingManager.SUB_12MONTHS_SKU;
        } else if (MyApplication.getBoolPrefWithDefault(BillingManager.SUB_3MONTHS_SKU, false)) {
            return BillingManager.SUB_3MONTHS_SKU;
        } else if (MyApplication.getBoolPrefWithDefault(BillingManager.PREMIUM_12MONTHS_SKU, false)) {
            return BillingManager.PREMIUM_12MONTHS_SKU;
        } else if (MyApplication.getBoolPrefWithDefault(BillingManager.PREMIUM_1MONTH_SKU, false)) {
            return BillingManager.PREMIUM_1MONTH_SKU;
        } else {
            return null;
        }
    }

    private void openSubscriptions(View view) {

        String sku = getAvailableSku();

        Uri uri = null;
        // With a known SKU, the link carries the URL-encoded SKU and this app's package name;
        // without one, it opens the general subscriptions page.
        if(sku != null) {
            uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku="
                    + Uri.encode(sku)
                    + "&package="
                    + getPackageName());
        }
        else {
            uri = Uri.parse("https://play.google.com/store/account/subscriptions");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Targets the Play Store app first. If starting it throws, the same link is tried again
        // without a package, so any app that handles it may open it.
        intent.setPackage("com.android.vending");

        try {
            startActivity(intent);
        } catch (Exception openEx) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Rebuilds the visibility of every box, branching first on checkEntitlement(false) and then on
     * proSource.
     */
    private void updateViews() {

        if(!renewMode){
            ((TextView) findViewById(R.id.buyTitle)).setText(R.string.title_buy);
        }
        else {
            ((TextView) findViewById(R.id.buyTitle)).setText(R.string.title_renew);
        }

        statusView.setVisibility(View.GONE);
        String freeFeaturesString = getString(R.string.free_features_available);
        String paidFeaturesString = getString(R.string.paid_features_available);
        int featuresRemaining = 0;
        if(MyApplication.checkEntitlement(false)) {
            // proSource 1 or 2 show only the purchased box and stop here.
            if(MyApplication.proSource==1 || MyApplication.proSource==2){
                findViewById(R.id.renewBox).setVisibility(View.GONE);
                findViewById(R.id.buttonsGroup).setVisibility(View.GONE);
                findViewById(R.id.activeStateBox).setVisibility(View.GONE);
                findViewById(R.id.purchasedBox).setVisibility(View.VISIBLE);
                findViewById(R.id.freeTrialBox).setVisibility(View.GONE);
                return;
            }
            findViewById(R.id.activeStateBox).setVisibility(View.VISIBLE);
            findViewById(R.id.purchasedBox).setVisibility(View.GONE);
            if(MyApplication.proSource==5){
                findViewById(R.id.buttonsGroup).setVisibility(View.GONE);
            }
            else
                findViewById(R.id.buttonsGroup).setVisibility(View.VISIBLE);

            // featuresRemaining counts the options hidden here; that count lowers the numbers
            // shown in the feature strings.
            if(!MyApplication.canStartFreeTrial()){
                findViewById(R.id.trialOption).setVisibility(View.GONE);
                featuresRemaining++;
            }
            else
                findViewById(R.id.trialOption).setVisibility(View.VISIBLE);

            if(MyApplication.proSource==3 || !MyApplication.tokensEnabled()){
                findViewById(R.id.tokenOption).setVisibility(View.GONE);
                featuresRemaining++;
            }
            else {
                findViewById(R.id.tokenOption).setVisibility(View.VISIBLE);
            }

            if(featuresRemaining>0){
                // Replaces the digit in each feature string. With both the trial and the token
                // option hidden, featuresRemaining is 2, so 4 becomes 2 and 5 becomes 3.
                freeFeaturesString = freeFeaturesString.replace("4", Integer.toString(4-featuresRemaining));
                paidFeaturesString = paidFeaturesString.replace("5", Integer.toString(5-featuresRemaining));
            }
            ((TextView) findViewById(R.id.freeFeaturesView)).setText(freeFeaturesString);
            ((TextView) findViewById(R.id.purchaseFeaturesView)).setText(paidFeaturesString);

            //show the active states
            if(MyApplication.proSource==3){
                // proSource 3 shows the free-trial box in place of the active-state and renew
                // boxes, and stops here.
                findViewById(R.id.activeStateBox).setVisibility(View.GONE);
                findViewById(R.id.trialExtendbutton).setVisibility(View.GONE);
                findViewById(R.id.renewBox).setVisibility(View.GONE);
                findViewById(R.id.freeTrialBox).setVisibility(View.VISIBLE);
                return;
            }
            findViewById(R.id.freeTrialBox).setVisibility(View.GONE);
            long expirests;
            // proSource 4 counts down to the trial end and 5 to the token expiry. Any other source
            // gets 0, which hides the active-state box below.
            if(MyApplication.proSource==4) {
                ((TextView) findViewById(R.id.activeStateTextView)).setText(getString(R.string.lbl_trial));
                expirests = MyApplication.freeTrialExpiry;
            }
            else if(MyApplication.proSource==5){
                expirests = MyApplication.userTokenExpiry;
                ((TextView) findViewById(R.id.activeStateTextView)).setText(getString(R.string.premium_features_active));
            }
            else
                expirests = 0;
            if(expirests>System.currentTimeMillis()){
                long delta = (expirests - System.currentTimeMillis());
                String trialHint;
                // More than 1.7 days left shows whole days, more than 5,500,000 ms (about 92
                // minutes) shows whole hours, and anything less shows whole minutes. For example,
                // 2.5 days left shows 2 days, and 30 hours left shows 30 hours.
                if(delta >1000L*60*60*24*1.7){ trialHint=""+(int)Math.floor(delta/(1000L*60*60*24))+" "+getString(R.string.lbl_days); }
                else if(delta>5500000){trialHint=""+(int)Math.floor(delta/(1000L*60*60))+" "+getString(R.string.lbl_hours);}
                else {trialHint=""+(int)Math.floor(delta/(1000L*60))+" "+getString(R.string.lbl_minutes);}

                ((TextView) findViewById(R.id.expiresTextView)).setText(trialHint);

                // With under 7 days left, normal mode offers the extend button. Renew mode instead
                // shows the renew box with the remaining time, in place of the active state.
                if(delta<(1000L*60*60*24*7)) {
                    if(!renewMode) {
                        findViewById(R.id.trialExtendbutton).setVisibility(View.VISIBLE);
                        findViewById(R.id.renewBox).setVisibility(View.GONE);
                    }
                    else{
                        findViewById(R.id.renewBox).setVisibility(View.VISIBLE);
                        findViewById(R.id.activeStateBox).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.renewPriceTextView)).setText(trialHint);
                    }
                }
                else {
                    findViewById(R.id.renewBox).setVisibility(View.GONE);
                }
            }
            else {
                findViewById(R.id.activeStateBox).setVisibility(View.GONE);
            }

            findViewById(R.id.renewLabel).setVisibility(View.GONE);
        }
        else{
            // Not entitled: the buy buttons show, and the active, purchased and free-trial boxes
            // are hidden.
            findViewById(R.id.renewBox).setVisibility(View.GONE);
            findViewById(R.id.buttonsGroup).setVisibility(View.VISIBLE);
            findViewById(R.id.activeStateBox).setVisibility(View.GONE);
            findViewById(R.id.purchasedBox).setVisibility(View.GONE);
            findViewById(R.id.freeTrialBox).setVisibility(View.GONE);
            if(!MyApplication.canStartFreeTrial()){
                findViewById(R.id.trialOption).setVisibility(View.GONE);
                featuresRemaining++;
            }
            else
                findViewById(R.id.trialOption).setVisibility(View.VISIBLE);

            if(!MyApplication.tokensEnabled()){
                findViewById(R.id.tokenOption).setVisibility(View.GONE);
                featuresRemaining++;
            }
            else
                findViewById(R.id.tokenOption).setVisibility(View.VISIBLE);

            if(featuresRemaining>0){
                freeFeaturesString = freeFeaturesString.replace("4", Integer.toString(4-featuresRemaining));
                paidFeaturesString = paidFeaturesString.replace("5", Integer.toString(5-featuresRemaining));
            }
            ((TextView) findViewById(R.id.freeFeaturesView)).setText(freeFeaturesString);
            ((TextView) findViewById(R.id.purchaseFeaturesView)).setText(paidFeaturesString);

            // The renew label appears only when a token is stored and it expired within the last
            // 30 days. For example, an expiry 10 days ago shows the label and one 40 days ago does
            // not.
            if(!MyApplication.userAppToken.isEmpty() && MyApplication.userTokenExpiry>0 && MyApplication.userTokenExpiry<System.currentTimeMillis()
                    && MyApplication.userTokenExpiry>(System.currentTimeMillis()-1000L*60*60*24*30)) {
                findViewById(R.id.renewLabel).setVisibility(View.VISIBLE);
            }
            else findViewById(R.id.renewLabel).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResult(int reqCode, Bundle data) {
        // A null bundle or a missing resCode leaves the code at 0.
        int resultCode = 0;
        if (data != null)
            resultCode = data.getInt("resCode", 0);
        if (reqCode == 1) {
            // Cleared before any early return, so a new token can be submitted whatever the
            // outcome.
            tokenSubmitting = false;
            String toastText;
            findViewById(R.id.tokenProgressBar).setVisibility(View.GONE);
            // A result code of 0 only hides the progress bar, with no toast and no message.
            if(resultCode==0)
                return;
            if (resultCode == BillingManager.STATE_NOT_LOADED) toastText = getString(R.string.token_query_not_loaded);
            else if(resultCode==BillingManager.STATE_CANCELLED) toastText = getString(R.string.notification_cancelled);
            else if(resultCode==BillingManager.STATE_FAILED) toastText = getString(R.string.error_unknown);
            else if(resultCode == BillingManager.STATE_DISCONNECTED) toastText = getString(R.string.reason_disconnected);
            else if (resultCode>0) {
                    // Any other positive code is taken as the token expiry in seconds; multiplying
                    // by 1000 gives the milliseconds that updateViews compares with
                    // currentTimeMillis.
                    toastText = getString(R.string.token_success);
                    MyApplication.tokenActive = true;
                    MyApplication.putStringPref("user_appToken", MyApplication.userAppToken);
                    MyApplication.userTokenExpiry = resultCode*1000L;
                    MyApplication.putLongPref("user_appToken_expiry", MyApplication.userTokenExpiry);
                    // updateViews runs before the active-state text is replaced, so the success
                    // message overwrites the label that updateViews sets.
                    updateViews();
                    ((TextView) findViewById(R.id.activeStateTextView)).setText(getString(R.string.token_success));
                }
                else
                    toastText = getString(R.string.error_unknown);
            MyApplication.showToast(toastText, 1);
            // Codes at or below zero are shown in the first result view, and positive ones in the
            // second.
            if(resultCode<=0){
                ((TextView) findViewById(R.id.tokenResultTextView)).setText(toastText);
                findViewById(R.id.tokenResultTextView).setVisibility(View.VISIBLE);
            }
            else {
                ((TextView) findViewById(R.id.tokenResultTextView2)).setText(toastText);
                findViewById(R.id.tokenResultTextView2).setVisibility(View.VISIBLE);
            }
        }
    }
}
