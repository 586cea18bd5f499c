/*
 * Drives the main screen's third tab against the test server. It waits until the WebView holds the
 * server's volcano news page, then calls the page's JavaScript interface from a separate thread,
 * as the page's script would, and checks a toast, a news item that is downloaded and then opened,
 * and the activity that opens it. Next it selects the tab again until the article list shows, and
 * checks search, category and language filters against database counts. It also expands a row,
 * opens its link and hides it. Finally it goes back to the bridge to show a volcano on the map tab
 * and to close the activity.
 */
package com.garmetec.garmetec;

import static com.garmetec.garmetec.AppHost.count;
import static com.garmetec.garmetec.AppHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import java.time.Duration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J17: the news tab's web mode with the page's bridge (toast, news, map, close), and its article list mode. */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {

    /**
     * Starts the test server once for the whole class, before any activity is built, because every
     * screen here loads from it.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.forgetWorkManager();
    }

    @Test
    public void webModeBridgeAndArticleList() throws Exception {
        MainActivity main = AppHost.mainScreen();
        ActionBar bar = main.getActionBar();
        // Tab index 2 is the news tab, which shows its web mode first.
        bar.selectTab(bar.getTabAt(2));
        // web mode first: the volcano news page of the server in the WebView
        assertTrue("page shown", runUntil(() -> main.findViewById(R.id.webViewNews) != null && main.findViewById(R.id.webViewNews).isShown()
                && shadowOf((WebView) main.findViewById(R.id.webViewNews)).getLastLoadDataWithBaseURL() != null, Duration.ofSeconds(20)));
        WebView web = main.findViewById(R.id.webViewNews);
        // The shadow records the last loadDataWithBaseURL call, so the base URL and the HTML body
        // can be checked without rendering anything.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.endsWith("/volcanonews.html"));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Lava fountain at Etna"));

        // the page's script calls window.Android.* (on the WebView's JavaBridge thread)
        WebBridge bridge = (WebBridge) shadowOf(web).getJavascriptInterface("Android");
        // lastToast is set to 0 before the toast call, so the preference holds no toast time from
        // earlier in this run.
        MyApplication.putLongPref("lastToast", 0);
        js(() -> bridge.showToast("Hello from the page"));
        assertTrue(runUntil(() -> "Hello from the page".equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(3)));
        // News 5490 is not in the local table yet, so the next bridge call has to download it
        // before it can open it.
        assertEquals(0, count("news", "uid=5490"));
        js(() -> bridge.showNews(5490)); // not stored: downloaded (nData-5490), then opened
        Intent[] next = {null};
        // getNextStartedActivity removes the intent it returns, so the poll saves the first
        // non-null one in the array for the checks below.
        assertTrue(runUntil(() -> (next[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null, Duration.ofSeconds(10)));
        assertEquals(ActivityVolcanoNews.class.getName(), next[0].getComponent().getClassName());
        assertEquals(5490, next[0].getIntExtra("newsId", 0));
        assertEquals(1, count("news", "uid=5490"));

        // list mode: the tab tapped again until it shows its article list
        for (int i = 0; i < 4 && !runUntil(() -> main.findViewById(R.id.searchBarNews).isShown(), Duration.ofSeconds(2)); i++) {
            bar.selectTab(bar.getTabAt(2));
        }
        ListView list = main.findViewById(R.id.newsList);
        // all is the number of rows in the articles table; it must be over 1 so the filters below
        // have something to narrow.
        int all = count("articles", null);
        assertTrue("articles listed", runUntil(() -> all > 1 && list.isShown() && list.getCount() == all, Duration.ofSeconds(30)));
        EditText search = main.findViewById(R.id.searchInput);
        search.setText("Japan");
        // Setting the text filters the list right away; the expected count comes from the same
        // match on title or description done in SQL.
        assertEquals(count("articles", "title LIKE '%Japan%' OR description LIKE '%Japan%'"), list.getCount());
        main.findViewById(R.id.clearSearchButton).performClick();
        assertEquals(all, list.getCount());
        main.findViewById(R.id.btnCategory2).performClick(); // all categories shown: narrows to this one
        assertEquals(count("articles", "category=2"), list.getCount());
        main.findViewById(R.id.btnCategory2).performClick(); // none left: no category filter
        main.findViewById(R.id.buttonNewsLang3rd).performClick(); // every language
        assertEquals(all, list.getCount());
        assertTrue("thumbnails loaded by Glide from the server", runUntil(() -> AppHost.server.requests().stream().anyMatch(r -> r.contains("/news/img/a-")), Duration.ofSeconds(10)));

        View row = show(list, 0);
        // The row's own view and id are passed, so the adapter sees a real click on position 0 and
        // expands that row.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        assertTrue(AppHost.texts(row), runUntil(() -> row.findViewById(R.id.textDescription).isShown(), Duration.ofSeconds(2)));
        row.findViewById(R.id.button_link).performClick();
        Intent open = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString(), open.getDataString().contains("/news/a-"));
        // The id is read before the hide, so the check below can find the same article by _id with
        // deleted=1.
        long id = list.getItemIdAtPosition(0);
        row.findViewById(R.id.button_toggle_like).performClick(); // hide (marks the article)
        assertEquals(1, count("articles", "deleted=1 AND _id=" + id));

        // back to the page's bridge: the volcano on the map, then the page's close
        js(() -> bridge.showVolcanoOnMap(1001));
        // Index 1 is the map tab; pendingVolcanoId shows that the requested volcano is waiting to
        // be shown there.
        assertTrue(runUntil(() -> bar.getSelectedNavigationIndex() == 1 && main.pendingVolcanoId == 1001, Duration.ofSeconds(3)));
        js(bridge::closeWindow);
        assertTrue(main.isFinishing());
    }

    /**
     * Runs the call on a new thread named "JavaBridge" and joins it, so the bridge method has
     * returned before the test goes on; any work it posts to the main thread still needs runUntil.
     */
    private static void js(Runnable call) throws InterruptedException {
        Thread t = new Thread(call, "JavaBridge");
        t.start();
        t.join();
    }

    private static View show(ListView list, int pos) {
        // The list gets an exact 480 by 800 layout, because its row views exist only after layout;
        // the child index is the position minus the first visible one, so position 0 maps to child
        // 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }
}
