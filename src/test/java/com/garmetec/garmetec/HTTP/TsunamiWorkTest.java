package com.garmetec.garmetec.HTTP;

import static com.garmetec.garmetec.AppHost.count;
import static com.garmetec.garmetec.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.garmetec.garmetec.ActivityTsunamiAlerts;
import com.garmetec.garmetec.AppHost;
import com.garmetec.garmetec.R;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: the tsunami alerts screen asks for task 10, which stores the server's alerts; the list shows them. */
@RunWith(RobolectricTestRunner.class)
public class TsunamiWorkTest {

    @BeforeClass
    public static void server() throws Exception {
        // the server's alerts and an advisory in effect that has neither message nor link
        Path dir = Files.createTempDirectory("t11tsunami");
        Files.writeString(dir.resolve("tsunami.dat"), Files.readString(Path.of("stubs/server/data/tsunami.dat"))
                + "\n{\"uid\":7702,\"alertLevel\":2,\"src\":\"JMA\",\"title\":\"Tsunami advisory: Izu Islands\",\"summary\":\"Sea level changes of up to 0.2 m.\","
                + "\"affected_area\":\"Izu Islands, Japan\",\"tstamp\":1699990000,\"pubDate\":1699990000,\"expiry\":1700020000}\n");
        AppHost.startServer(dir);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void alertsLoadedAndListed() throws Exception {
        AppHost.mainScreen();
        Activity screen = AppHost.start(new Intent(AppHost.app(), ActivityTsunamiAlerts.class)).get();
        ListView list = screen.findViewById(R.id.ListViewTsunamiListView);
        assertTrue("alerts stored and listed", runUntil(() -> count("tsunami_alerts", null) == 3 && list.getCount() == 3, Duration.ofSeconds(30)));
        assertEquals(1, count("tsunami_alerts", "uid=7701 AND alert_level=3 AND quakeid=24100042 AND expiry>pubdate"));
        assertEquals("Tsunami warning: Miyagi coast", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_title)).getText().toString());
        // the status box tells the highest level in effect (the warning's, 3), not the number of alerts
        assertEquals(screen.getString(R.string.TxtAlerts_noDopQuake), ((TextView) screen.findViewById(R.id.labelStatusText)).getText().toString());
        // the advisory has neither message nor link: its row, also when reused from the warning's, shows neither
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.link_more).getVisibility());
        assertEquals(row, list.getAdapter().getView(1, row, list));
        assertEquals(View.GONE, row.findViewById(R.id.link_more).getVisibility());
        assertEquals("", ((TextView) row.findViewById(R.id.item_description)).getText().toString());
        // the header's "Details" toggle shows the list's explanation
        TextView details = screen.findViewById(R.id.labelEqListDetails);
        assertFalse(details.isShown());
        screen.findViewById(R.id.labelShowHideDetails).performClick();
        assertTrue(details.isShown() && details.getText().length() > 0);

        // the list's reload after the task's result does not start the task again
        Set<UUID> runs = new HashSet<>();
        runUntil(() -> {
            try {
                for (WorkInfo w : WorkManager.getInstance(AppHost.app()).getWorkInfosByTag("t10").get()) runs.add(w.getId());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return false;
        }, Duration.ofSeconds(2));
        assertEquals("task 10 runs once per opening", 1, runs.size());
    }
}
