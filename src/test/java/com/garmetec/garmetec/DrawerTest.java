/*
 * Drives the main screen's navigation drawer. It sets the preferences that offer the review item,
 * launches the app, taps each drawer row in order and records what each tap produced as a "title
 * -> outcome" string. outcome checks what a tap left behind in a fixed order: a started activity,
 * then an open dialog, then a toast, then a preference flag. It consumes or clears what it reads,
 * so each row is judged on its own tap. The whole list is compared against the expected drawer
 * order. The contact row is then tapped twice more to check the feedback e-mail, first for a free
 * user and then with the lifetime purchase flag set.
 */
package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import app.activity.AppInitializer;
import app.billing.BillingManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J2 drawer and J34 feedback: every drawer item of the main screen, tapped in turn. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * AppHost.startServer runs once before any test in the class, so the server is already up when
     * the test launches the app.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * AppHost.forgetWorkManager runs after every test method; each test class here uses the same
     * teardown.
     */
    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void everyDrawerItemDoesItsJob() throws Exception {
        // a user of 8 days and 60 starts: the review item is offered
        MyApplication.putBooleanPref("first_run_done", true);
        // 8 * 86400000L is 691,200,000 ms, eight days of 86,400,000 ms each. The L suffix keeps
        // the product a long, the type putLongPref takes.
        MyApplication.putLongPref("installTime", System.currentTimeMillis() - 8 * 86400000L);
        MyApplication.putIntPref("useCount", 60);
        // follow waits up to 20 seconds for a MainActivity to be reached from the launched
        // activity. Its result needs the cast because it is not typed as MainActivity.
        MainActivity main = (MainActivity) AppHost.follow(AppHost.launch(), MainActivity.class, Duration.ofSeconds(20)).get();
        // The drawer is read only once AppInitializer reports it is initialized, so its rows come
        // from a fully started app.
        AppHost.runUntil(AppInitializer::isInitialized, Duration.ofSeconds(20));
        ListView drawer = main.drawerList;
        List<String> got = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // The title is read from a fresh row view that the adapter builds for position i, not
            // from the list's on-screen children.
            String title = ((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.magText)).getText().toString();
            // With a null view, the position is passed both as the position and as the row id; the
            // drawer's own listener handles the tap.
            drawer.performItemClick(null, i, i);
            // The condition is never true, so this simply waits the full 300 ms, giving the tap
            // time to start an activity or show a dialog or toast.
            AppHost.runUntil(() -> false, Duration.ofMillis(300));
            // outcome consumes the started intent, dialog, toast or flag, so the next row cannot
            // report this row's result.
            got.add(title + " -> " + outcome(main));
        }
        // The comparison is of one ordered list, so a reordered, added or removed row fails here.
        // The refresh row ends in the permission question because no location permission was
        // granted. The update-check title has its ###VERSION### placeholder replaced with 2.22.4.
        assertEquals(Arrays.asList(
                main.getString(R.string.tabInfo) + " -> ActivityWebview https://www.geodata.example/app/info.html",
                main.getString(R.string.action_refresh) + " -> permission " + Manifest.permission.ACCESS_COARSE_LOCATION,
                main.getString(R.string.goToPro) + " -> ActivityIAP",
                main.getString(R.string.menuSettings) + " -> ActivitySettings",
                main.getString(R.string.notifySettings) + " -> ActivitySettingsNotify",
                main.getString(R.string.tsunamiAlerts) + " -> ActivityTsunamiAlerts",
                main.getString(R.string.savedLoc) + " -> ActivityLocations",
                main.getString(R.string.legend) + " -> ActivityWebviewLegend",
                main.getString(R.string.dataDeleteChooser) + " -> toast " + main.getString(R.string.dataDeleted),
                "Contact us -> dialog " + main.getString(R.string.email),
                "Rate the app -> review",
                "Visit the website -> view https://www.geoportal.example/",
                main.getString(R.string.webcams) + " -> view http://webcams.geoportal.example/m",
                main.getString(R.string.exploreVolcAdventures) + " -> view https://www.geotours.example",
                "Share the app -> chooser android.intent.action.SEND",
                main.getString(R.string.changelog) + " -> ActivityWebview https://www.geodata.example/app/changelog.html",
                "Check for updates -> dialog " + main.getString(R.string.app_version).replace("###VERSION###", "2.22.4")),
                got);

        // J34: the contact dialog's OK with the log box ticked: an e-mail carrying the diagnostic report
        drawer.performItemClick(null, 9, 9);
        // Position 9 is the contact row, the tenth entry in the list above.
        AlertDialog contact = AppHost.openDialog();
        ((CheckBox) contact.findViewById(R.id.wForEQsCB)).setChecked(true);
        contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK button, so the intent is already
        // started when it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(AppHost.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("--- Diagnostic log ---"));
        // (?s) lets . match newlines, so the pattern accepts any text around an ENV block whose
        // lines must follow in this exact order: app=VE, a non-empty now= line, then
        // app_version=2.22.4.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*\n=== ENV ===\napp=VE\nnow=[^\n]+\napp_version=2.22.4\n.*"));
        // a paid user's report: the token line has its own line
        MyApplication.putBooleanPref(BillingManager.LIFETIME_SKU, true);
        // The entitlement is checked again after the flag is set, so the next report is written
        // for a paid user.
        MyApplication.checkEntitlement(false);
        drawer.performItemClick(null, 9, 9);
        contact = AppHost.openDialog();
        ((CheckBox) contact.findViewById(R.id.wForEQsCB)).setChecked(true);
        contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        mail = shadowOf(AppHost.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The token value is empty here, but its line still sits between pro_version=2 and
        // has_internet=.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\npro_version=2\ntoken=\nhas_internet="));
    }

    /**
     * Turns the effect of the last tap into text. A started intent with a component gives its
     * short class name, plus the URL extra if present. A chooser gives its inner intent's action.
     * An intent without data is taken as the permission question and gives its first permission
     * name. Any other intent gives "view" and its data URI. With no intent, it checks for a
     * dialog, then a toast, then the internals_rate_done flag, and returns "nothing" if none of
     * them is found.
     */
    private static String outcome(MainActivity main) {
        Intent i = shadowOf(AppHost.app()).getNextStartedActivity();
        // getNextStartedActivity removes the intent from Robolectric's queue, so each intent is
        // seen once. replaceFirst turns ".ActivitySettings" into "ActivitySettings".
        if (i != null && i.getComponent() != null)
            return i.getComponent().getShortClassName().replaceFirst("^\\.", "") + (i.hasExtra("URL") ? " " + i.getStringExtra("URL") : "");
        if (i != null && Intent.ACTION_CHOOSER.equals(i.getAction()))
            return "chooser " + ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getAction();
        if (i != null && i.getData() == null) // the system's permission question
            return "permission " + i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0];
        if (i != null) return "view " + i.getData();
        // This is reached only when the tap started no activity.
        AlertDialog d = AppHost.openDialog();
        if (d != null) {
            // The dialog is dismissed so the next row does not find it still open.
            d.dismiss();
            return "dialog " + shadowOf(d).getTitle();
        }
        if (ShadowToast.getLatestToast() != null) {
            String t = ShadowToast.getTextOfLatestToast();
            // The toast record is reset so a later row does not report the same toast.
            ShadowToast.reset();
            return "toast " + t;
        }
        // This is reached only when no intent, dialog or toast was found. Clearing the flag lets a
        // later hit be detected afresh.
        if (MyApplication.getBoolPrefWithDefault("internals_rate_done", false)) {
            MyApplication.putBooleanPref("internals_rate_done", false);
            return "review";
        }
        return "nothing";
    }
}
