/*
 * Starts the app through the launcher to its main screen, once as a free user and once with the
 * lifetime purchase flag stored. The free user's consent state must reach NOT_REQUIRED. The ad
 * frame must then show the upgrade promo, whose click starts ActivityIAP. For the entitled user,
 * consent stays UNKNOWN and both the ad frame and the promo stay hidden.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.activity.AppInitializer;
import app.billing.BillingManager;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J33: a free user's main screen asks for consent and shows the ad area (no fill from the stand-in: the promo); a paying user gets none. */
@RunWith(RobolectricTestRunner.class)
public class AdsConsentTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Clears WorkManager's static instance, so that the next test's application does not reuse
        // this one's.
        AppHost.forgetWorkManager();
    }

    private static MainActivity start() throws Exception {
        // This is stored before the launch, so the app already reads it during its start.
        MyApplication.putBooleanPref("first_run_done", true);
        // Consent is reset before each launch. Otherwise a status left by the previous test would
        // make the consent checks meaningless.
        UserMessagingPlatform.getConsentInformation(AppHost.app()).reset();
        MainActivity main = (MainActivity) AppHost.follow(AppHost.launch(), MainActivity.class, Duration.ofSeconds(20)).get();
        // The test waits until AppInitializer reports the app initialized, up to 20 seconds,
        // before it returns the main screen.
        AppHost.runUntil(AppInitializer::isInitialized, Duration.ofSeconds(20));
        return main;
    }

    @Test
    public void freeUserGoesThroughConsentAndAds() throws Exception {
        MainActivity main = start();
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(main);
        // The test treats the status reaching NOT_REQUIRED as proof that a consent request ran. A
        // user who was never asked would stay UNKNOWN.
        assertTrue("consent asked", AppHost.runUntil(() -> consent.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED, Duration.ofSeconds(10)));
        // the banner finds no fill: the upgrade promo takes its place, and it opens the upgrade screen
        View promo = main.findViewById(R.id.promo_container);
        assertTrue("promo shown", AppHost.runUntil(() -> promo.getVisibility() == View.VISIBLE, Duration.ofSeconds(10)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad_frame).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ad_group).getVisibility());
        // texts appends " | " after each non-empty text. This exact string therefore means the
        // promo shows one text, the upgrade label.
        assertEquals(main.getString(R.string.goToPro) + " | ", AppHost.texts(promo));
        assertTrue(promo.performClick());
        // Robolectric records the intent the click started instead of starting it, and
        // getNextStartedActivity reads that recorded intent.
        assertEquals(ActivityIAP.class.getName(), org.robolectric.Shadows.shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entitledUserGetsNoAdsNorConsent() throws Exception {
        MyApplication.putBooleanPref(BillingManager.LIFETIME_SKU, true); // the purchase state the billing client would store
        MainActivity main = start();
        // A condition that is never true only lets two seconds pass, which gives any consent or ad
        // work the time to happen before the test checks that none did.
        AppHost.runUntil(() -> false, Duration.ofSeconds(2));
        // UNKNOWN is the state after the reset in start, so the consent request never ran for this
        // user.
        assertEquals(ConsentInformation.ConsentStatus.UNKNOWN, UserMessagingPlatform.getConsentInformation(main).getConsentStatus());
        assertEquals(View.GONE, main.findViewById(R.id.ad_frame).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.promo_container).getVisibility());
    }
}
