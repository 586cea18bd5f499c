package com.garmetec.garmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Path;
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
        // the server's data and a volcano that the app's own list lacks (9901), with news of today
        Path dir = Files.createTempDirectory("t29news"), data = Path.of("stubs/server/data");
        Files.writeString(dir.resolve("volcanoes.dat"), Files.readString(data.resolve("volcanoes.dat"))
                + "\n9901$Nyvolc$Stratovolcano$A volcano new to the app.$Iceland$64.0$-19.0$1200$3$1699900000$$$https://www.lavaportal.example/volcanoes/nyvolc.html$$$Unrest\n");
        Files.writeString(dir.resolve("news.dat"), Files.readString(data.resolve("news.dat"))
                + "\n9901$3$Unrest$5601$Nyvolc: ash emission$1699990000$2$Ash at Nyvolc$https://www.lavaportal.example/news/5601.html$$2$Nyvolc\n");
        AppHost.startServer(dir);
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

        // news of a volcano the app does not hold: task 1 downloads it, and the screen shows it
        assertEquals(0, AppHost.count("volcanoes", "uid=9901"));
        new WebAppInterface(main).showNews(5601);
        ActivityVolcanoNews other = (ActivityVolcanoNews) AppHost.startNext().get();
        TextView otherName = other.findViewById(R.id.labelVolcanoName);
        assertTrue(AppHost.runUntil(() -> otherName.isShown() && "Nyvolc".contentEquals(otherName.getText()), Duration.ofSeconds(20)));
    }
}
