/*
 * Drives the upgrade screen and the premium alerts screen when no products can be bought. The
 * price buttons stay disabled and grant nothing, a refused token leaves entitlement off and no
 * token stored, the free trial switches entitlement on and hides its own offer, and the
 * subscription link opens the store's page. The premium screen is then reached through the
 * notification settings, and taps there must leave no subscription and usePushy off. The drawer
 * helper is package-visible, so other tests can open a screen by its drawer title.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.billing.BillingManager;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28 (with J6): the upgrade screen and the premium alerts screen against the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    /** The user's tap on the drawer entry with this title; the screen it opens. */
    static Activity drawer(MainActivity main, int title) throws Exception {
        ListView list = main.drawerList;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh through getView with no recycled view and its title read
            // from magText; every row whose text matches is clicked, so a repeated title would
            // click twice.
            TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.magText);
            if (t.getText().toString().equals(main.getString(title))) list.performItemClick(null, i, i);
        }
        // startNext picks up the activity the click started and returns its controller.
        return AppHost.startNext().get();
    }

    @Test
    public void upgradeScreenTokenTrialAndPremiumAlertsStayUnpaid() throws Exception {
        MainActivity main = AppHost.mainScreen();
        ActivityIAP iap = (ActivityIAP) drawer(main, R.string.goToPro);
        TextView status = iap.findViewById(R.id.priceStatusTextView);
        // prices: the store has no products for this build; the price buttons stay off and buy nothing
        assertTrue(AppHost.runUntil(() -> status.isShown(), Duration.ofSeconds(10)));
        // The status text is compared with a literal English string, not a string resource.
        assertEquals("No product details found", status.getText().toString());
        View monthly = iap.findViewById(R.id.monthlyPriceTextView);
        assertFalse(monthly.isEnabled());
        monthly.performClick();
        iap.findViewById(R.id.lifetimePriceTextView).performClick();
        // The condition is never true, so this simply waits the full 300 ms, giving any purchase
        // flow started by the taps time to change state before the checks.
        AppHost.runUntil(() -> false, Duration.ofMillis(300));
        assertFalse(MyApplication.checkEntitlement(false));
        assertFalse(MyApplication.getBoolPrefWithDefault(BillingManager.LIFETIME_SKU, false));

        // token (task 15): the licence server refuses; nothing is unlocked
        assertTrue(iap.findViewById(R.id.tokenOption).isShown());
        ((EditText) iap.findViewById(R.id.tokenbox)).setText("ABCD1234");
        iap.findViewById(R.id.sendTokenButton).performClick();
        TextView tokenResult = iap.findViewById(R.id.tokenResultTextView);
        // The token reply comes back asynchronously, so the result view is polled until shown.
        assertTrue(AppHost.runUntil(tokenResult::isShown, Duration.ofSeconds(20)));
        assertEquals(iap.getString(R.string.error_unknown), tokenResult.getText().toString());
        assertFalse(MyApplication.checkEntitlement(false));
        // An empty string here means no token was saved.
        assertEquals("", MyApplication.getStringPref("user_appToken"));

        // free trial: one tap starts the 14 days, then the offer is gone
        iap.findViewById(R.id.trialButton).performClick();
        // No wait comes before this check, so the trial must take effect within the click itself.
        assertTrue(MyApplication.checkEntitlement(false));
        assertEquals(4, MyApplication.proSource);
        assertEquals(iap.getString(R.string.lbl_trial), ((TextView) iap.findViewById(R.id.activeStateTextView)).getText().toString());
        assertEquals("13 " + iap.getString(R.string.lbl_days), ((TextView) iap.findViewById(R.id.expiresTextView)).getText().toString());
        assertFalse(iap.findViewById(R.id.trialOption).isShown());
        assertFalse(MyApplication.canStartFreeTrial());

        // manage subscriptions: the store's subscription page
        iap.findViewById(R.id.manageSubscriptionText).performClick();
        Intent store = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/account/subscriptions", store.getDataString());

        // premium alerts: asked for from the notification settings; no subscription can be bought
        Activity notify = drawer(main, R.string.notifySettings);
        // Choosing the premium option starts ActivityPremiumAlerts, which startNext then picks up.
        notify.findViewById(R.id.rb_pushy_yes).performClick();
        ActivityPremiumAlerts premium = (ActivityPremiumAlerts) AppHost.startNext().get();
        TextView message = premium.findViewById(R.id.message);
        assertTrue(AppHost.runUntil(message::isShown, Duration.ofSeconds(10)));
        assertEquals("No product details found", message.getText().toString());
        premium.findViewById(R.id.status).performClick();
        premium.findViewById(R.id.detail).performClick();
        // The same fixed wait lets anything started by the two taps settle before the checks.
        AppHost.runUntil(() -> false, Duration.ofMillis(300));
        assertFalse(MyApplication.hasProSubscription());
        assertFalse(MyApplication.getBoolPrefWithDefault("usePushy", false));
    }
}
