package com.garmetec.garmetec.HTTP;

import static com.garmetec.garmetec.AppHost.count;
import static com.garmetec.garmetec.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.garmetec.garmetec.ActivityVolcanoNews;
import com.garmetec.garmetec.AppHost;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: volcano base load (task 2), a volcano's update (task 1, vlData-id) and a news item (nData-id). */
@RunWith(RobolectricTestRunner.class)
public class VolcanoWorkTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void baseLoadThenUpdateAndNewsOfOneVolcano() throws Exception {
        AppHost.mainScreen();
        // task 2 from the start: the bundled file, then the server's status and update files
        assertTrue("volcanoes and news stored", runUntil(() -> count("volcanoes", null) > 2500 && count("news", null) >= 4, Duration.ofSeconds(60)));
        assertEquals("status file applied", 1, count("volcanoes", "uid=1008 AND status=4 AND status_descriptive='Erupting'"));
        assertEquals("update file's news meets its volcano", 1, count("news", "uid=5502 AND volcanoid=1008"));
        assertEquals("an older news item is not in the update file", 0, count("news", "uid=5490"));

        // the news page for an item not stored yet, of a volcano without a description: nData-5490 and task 1 (vlData-3200)
        AppHost.start(new Intent(AppHost.app(), ActivityVolcanoNews.class).putExtra("vNews", true).putExtra("newsId", 5490).putExtra("volcanoId", 3200));
        assertTrue("news item downloaded", runUntil(() -> count("news", "uid=5490 AND volcanoid=3200") == 1, Duration.ofSeconds(30)));
        assertTrue("volcano record updated", runUntil(() -> count("volcanoes", "uid=3200 AND name='Fagradalsfjall' AND description!=''") == 1, Duration.ofSeconds(30)));
    }
}
