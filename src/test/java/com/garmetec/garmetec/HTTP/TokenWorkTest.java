/*
 * Types a token on the upgrade screen, presses send and waits for the result text to appear. It
 * then checks the screen, the server's request log and the app's state. The result must be the
 * generic unknown-error string. The server must have logged the activation request, carrying the
 * app's user id and the token, with status 200. The stored token preference must stay empty and
 * the entitlement must stay off, so a 200 answer that refuses the token grants nothing.
 */
package com.garmetec.garmetec.HTTP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.garmetec.garmetec.ActivityIAP;
import com.garmetec.garmetec.AppHost;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J6: a token entered on the upgrade screen goes to the licence server (task 15), which refuses; the screen says so. */
@RunWith(RobolectricTestRunner.class)
public class TokenWorkTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void refusedTokenIsShownAndGrantsNothing() throws Exception {
        AppHost.appStarted();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test uses them.
        ActivityIAP iap = Robolectric.buildActivity(ActivityIAP.class, new Intent(AppHost.app(), ActivityIAP.class)).setup().get();
        ((EditText) iap.findViewById(R.id.tokenbox)).setText("AB12CD34");
        iap.findViewById(R.id.sendTokenButton).performClick();
        TextView result = iap.findViewById(R.id.tokenResultTextView);
        // The result view turning visible marks the end of the request; the test waits up to 30 s
        // for it.
        assertTrue(AppHost.runUntil(() -> result.getVisibility() == View.VISIBLE, Duration.ofSeconds(30)));
        assertEquals(iap.getString(R.string.error_unknown), result.getText().toString());
        // Matches the logged request line followed by its status after a space, so only a request
        // answered with 200 counts.
        assertTrue(AppHost.server.requests().stream().anyMatch(r -> r.contains("/activateToken.php?userId=" + MyApplication.userAppId + "&token=AB12CD34 200")));
        assertEquals("", MyApplication.getStringPref("user_appToken"));
        assertFalse(MyApplication.isEntitled());
    }
}
