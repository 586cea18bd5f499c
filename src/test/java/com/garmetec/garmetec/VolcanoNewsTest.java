package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29: one volcano's news item opened from a page's showNews, downloaded when not stored, and its map link. */
@RunWith(RobolectricTestRunner.class)
public class VolcanoNewsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void newsItemIsDownloadedShownAndLinksToTheMap() throws Exception {
        MainActivity main = AppHost.mainScreen();
        assertTrue(AppHost.runUntil(() -> AppHost.count("news", null) > 0, Duration.ofSeconds(30)));
        // an older news item of Fagradalsfjall, not stored with the volcanoes: a page's "Android.showNews(5490)"
        assertEquals(0, AppHost.count("news", "uid=5490"));
        new WebAppInterface(main).showNews(5490);
        ActivityVolcanoNews news = (ActivityVolcanoNews) AppHost.startNext().get();
        TextView name = news.findViewById(R.id.labelVolcanoName);
        // shown with its volcano (header, newest news) and the item asked for
        assertTrue(AppHost.runUntil(() -> AppHost.texts(news.getWindow().getDecorView()).contains("Eruption at Fagradalsfjall over"), Duration.ofSeconds(15)));
        assertTrue(name.isShown() && name.getText().length() > 0);
        assertEquals(1, AppHost.count("news", "uid=5490 AND volcanoid=3200"));

        news.findViewById(R.id.viewVolcanoMap).performClick();
        Intent map = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("showVolcano", false));
        assertEquals(3200, map.getIntExtra("volcanoId", 0));
    }
}
