package com.garmetec.garmetec.HTTP;

import static com.garmetec.garmetec.AppHost.count;
import static com.garmetec.garmetec.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.widget.ListView;
import com.garmetec.garmetec.AppHost;
import com.garmetec.garmetec.MainActivity;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: task 23 stores the server's articles (languages and categories asked for); the news tab's list mode shows them. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesWorkTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void articlesStoredAndListed() throws Exception {
        MainActivity main = AppHost.mainScreen();
        // the news tab, tapped again until it shows its article list (the web modes come first)
        ActionBar bar = main.getActionBar();
        bar.selectTab(bar.getTabAt(2));
        for (int i = 0; i < 4 && !runUntil(() -> main.findViewById(R.id.searchBarNews) != null && main.findViewById(R.id.searchBarNews).isShown(), Duration.ofSeconds(2)); i++) {
            bar.selectTab(bar.getTabAt(2));
        }
        ListView list = main.findViewById(R.id.newsList);
        // the English articles of categories 1 and 2; the German one is not asked for
        assertTrue("articles stored", runUntil(() -> count("articles", null) == 3, Duration.ofSeconds(30)));
        assertEquals(0, count("articles", "title LIKE 'Starkes%'"));
        assertTrue("articles listed", runUntil(() -> list.isShown() && list.getCount() == 3, Duration.ofSeconds(20)));

        // German added later (the five-minute pause over): its first load asks for its own backlog, not the minutes since English
        MyApplication.putStringPref("newsLanguages", "en,de");
        MyApplication.putLongPref("lastArticlesLoad", 0);
        MyApplication.scheduleTaskWithUid(23, 0);
        assertTrue("German article stored", runUntil(() -> count("articles", "title LIKE 'Starkes%'") == 1, Duration.ofSeconds(30)));
    }
}
