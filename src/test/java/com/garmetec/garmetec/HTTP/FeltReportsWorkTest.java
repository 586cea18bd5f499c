/*
 * Schedules the felt report task for one quake, then the all-reports task, then the general
 * refresh, waiting on each work name in turn. The counts show four rows stored for quake 24100042
 * after the first task and eight rows in all after task 7. A plain task 3 right after those
 * downloads sends no new /eqReportData request.
 */
package com.garmetec.garmetec.HTTP;

import static org.junit.Assert.assertEquals;

import com.garmetec.garmetec.AppHost;
import com.garmetec.garmetec.MyApplication;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: felt reports of one quake (task 3 with its uid, as the map asks) and all of them (task 7) into quake_reports. */
@RunWith(RobolectricTestRunner.class)
public class FeltReportsWorkTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void reportsOfOneQuakeThenAllThenThrottled() throws Exception {
        AppHost.appStarted();
        MyApplication.scheduleTaskWithUid(3, 24100042);
        // The work name joins the task number and the uid ("t3_u24100042"); workDone waits on that
        // name for up to 30 seconds.
        assertEquals("SUCCEEDED", AppHost.workDone("t3_u24100042", Duration.ofSeconds(30)).name());
        assertEquals(4, AppHost.count("quake_reports", "quakeid=24100042 AND deleted=0"));
        assertEquals(4, AppHost.count("quake_reports", null));

        MyApplication.scheduleTask(7);
        assertEquals("SUCCEEDED", AppHost.workDone("t7", Duration.ofSeconds(30)).name());
        assertEquals("every report of reports.dat", 8, AppHost.count("quake_reports", null));
        assertEquals(2, AppHost.count("quake_reports", "quakeid=24100000"));

        // the general refresh (task 3, uid 0) waits 2 minutes after the last download
        long asked = AppHost.server.requests().stream().filter(r -> r.contains("/eqReportData")).count();
        MyApplication.scheduleTask(3);
        assertEquals("SUCCEEDED", AppHost.workDone("t3", Duration.ofSeconds(30)).name());
        // The request count is the same before and after the refresh, so the refresh succeeded
        // without asking the server again.
        assertEquals(asked, AppHost.server.requests().stream().filter(r -> r.contains("/eqReportData")).count());
    }
}
