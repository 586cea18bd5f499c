/*
 * Subscription purchase screen built on BillingManager. onResume shows a spinner and registers the
 * screen as a billing listener; onPause unregisters it. When billing is ready, the two prices are
 * copied into static strings and the price texts are enabled as purchase buttons. A tap on a price
 * starts the purchase flow for the one-month or twelve-month product. Each billing callback hands
 * its view work to runOnUiThread. Subscribers see a manage layout instead of the purchase icons,
 * with a link to the Play Store subscriptions page.
 */
package com.garmetec.garmetec;

import app.activity.BaseActivity;

import app.billing.BillingManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityPremiumAlerts extends BaseActivity implements BillingManager.BillingListener {

    /**
     * Set only while this screen is registered with BillingManager, so onPause unregisters only
     * after a matching onResume.
     */
    private boolean listening = false;
    /**
     * Keeps the line-wrap relayout in updateTexts to a single pass for each instance of this
     * activity.
     */
    private boolean firstLayout = true;

    private BillingManager billingClient;

    ProgressBar progressBar;
    TextView messageView;

    Button closeButton;

    TextView statusView;
    TextView detailView;
    TextView manageLink;

    /**
     * These are static, so prices fetched once stay visible to later instances until the next
     * onBillingReady overwrites them.
     */
    public static String product0Text = "";
    public static String product1Text = "";

    /**
     * The views start disabled and are enabled only in showStatus, so taps before billing is ready
     * do nothing.
     */
    private void onStatusClick(final View v) {
        if (!v.isEnabled()) return;
        billingClient.launchPurchaseFlow(BillingManager.PREMIUM_1MONTH_SKU);
    }

    private void onDetailClick(final View v) {
        if (!v.isEnabled()) return;
        billingClient.launchPurchaseFlow(BillingManager.PREMIUM_12MONTHS_SKU);
    }

    private void openSubscriptions(final View view) {
        final Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Targets the Play Store package so the subscriptions page opens there rather than in a
        // browser.
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }

    private void refreshButtons() {

        if (MyApplication.hasProSubscription()) {
            findViewById(R.id.iconLayout).setVisibility(View.GONE);
            findViewById(R.id.manageLayout).setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            findViewById(R.id.iconLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.manageLayout).setVisibility(View.GONE);
        }

        messageView.setVisibility(View.GONE);

    }

    private void showStatus() {

        progressBar.setVisibility(View.GONE);
        updateTexts(true);

        statusView.setEnabled(true);
        detailView.setEnabled(true);
        refreshButtons();

    }

    private void showRestoreResult() {
        MyApplication.showToast(getString(R.string.confirmation), Toast.LENGTH_LONG);
        refreshButtons();
    }

    private void showMessage(final String msg) {
        progressBar.setVisibility(View.GONE);
        messageView.setText(msg);
        // An empty message hides the view instead of showing a blank line.
        messageView.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * With processingStatus true, each price is joined with a space and a one-shot layout listener
     * checks the detail text. If the detail text wraps past one line on the first layout, the
     * method runs again with false, so both price texts put the price on its own line. The status
     * text has no check of its own and follows the detail text's result.
     */
    private void updateTexts(final boolean processingStatus) {

        if (!product1Text.isEmpty()) {
            if (!processingStatus) {
                detailView.setText(getString(R.string.premium_subscription_details) + "\n" + product1Text);
            } else {
                detailView.setText(getString(R.string.premium_subscription_details) + " " + product1Text);

                final ViewTreeObserver obs = detailView.getViewTreeObserver();
                obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // Returns with the listener still registered, so a later layout pass can
                        // measure the text.
                        if (detailView.getLayout() == null) return;

                        if (detailView.getLayout().getLineCount() > 1 && firstLayout) {
                            firstLayout = false;
                            if(detailView.getViewTreeObserver().isAlive()) detailView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            updateTexts(false);

                        } else {
                            if(detailView.getViewTreeObserver().isAlive()) detailView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }

                });
            }
        } else {
            detailView.setText(getString(R.string.premium_subscription_details));
        }

        if (!product0Text.isEmpty()) {

            if (!processingStatus) {

                statusView.setText(getString(R.string.premium_subscription_simple) + "\n" + product0Text);
            } else {
                statusView.setText(getString(R.string.premium_subscription_simple) + " " + product0Text);
            }

        } else {

            statusView.setText(getString(R.string.premium_subscription_simple));

        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().getDecorView().setForceDarkAllowed(false);
        }
        setContentView(R.layout.activity_iab_subscribe);

        progressBar = (ProgressBar) findViewById(R.id.loading_progress);

        statusView = (TextView) findViewById(R.id.status);
        // Both price views stay disabled until showStatus runs after billing is ready.
        statusView.setEnabled(false);

        detailView = (TextView) findViewById(R.id.detail);
        detailView.setEnabled(false);

        closeButton = (Button) findViewById(R.id.close_btn);

        manageLink = findViewById(R.id.manage);
        manageLink.setOnClickListener(v -> openSubscriptions(v));

        messageView = (TextView) findViewById(R.id.message);

        closeButton.setOnClickListener(v -> onCloseClick(v));

    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshButtons();

        // The client, the activity link, the listener and the click handlers are set again on each
        // resume, because onPause drops the billing link.
        billingClient = BillingManager.getInstance(this);

        progressBar.setVisibility(View.VISIBLE);
        billingClient.setActivity(this);

        billingClient.addListener(this);
        listening = true;

        statusView.setOnClickListener(v -> onStatusClick(v));
        detailView.setOnClickListener(v -> onDetailClick(v));

    }

    @Override
    protected void onPause() {

        if (listening && billingClient != null) {
            billingClient.clearActivity(this);
            billingClient.removeListener(this);
        }

        listening = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void onCloseClick(final View v) {
        this.finish();
    }

    @Override
    public void onPurchaseCompleted(final String sku) {
        // The product id is stored as a true boolean preference. The toast and button refresh are
        // posted with runOnUiThread.
        MyApplication.putBooleanPref(sku, true);
        runOnUiThread(() -> showRestoreResult());
    }

    @Override
    public void onBillingReady() {

        // Skips everything if the screen is already going away, so neither the static prices nor
        // the views are touched.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // The prices are stored before showStatus is queued, so updateTexts reads the new values.
        product0Text = billingClient.getPrice(BillingManager.PREMIUM_1MONTH_SKU);
        product1Text = billingClient.getPrice(BillingManager.PREMIUM_12MONTHS_SKU);
        runOnUiThread(() -> showStatus());

    }

    @Override
    public void onBillingError(final String message) {
        runOnUiThread(() -> showMessage(message));
    }

}
