/*
 * Exposes methods that page JavaScript can call on the in-app WebView: closing the activity,
 * showing a toast, opening a news item and showing a volcano on the map. The activity is reached
 * through a weak reference, and each call that needs it returns quietly once it is gone. News
 * already in the local database opens at once. Otherwise it is downloaded on a new thread, with a
 * browser page as the fallback on failure.
 */
package com.garmetec.garmetec;

import app.data.DbManager;
import app.data.Volcano;
import app.net.HttpClient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

/**
 * JavaScript ↔ Android bridge for the in-app {@link android.webkit.WebView}.
 *
 * <p>Holds a weak reference to the activity so the bridge does not leak it.
 */
class WebBridge {

	private final WeakReference activityRef;

	WebBridge(MainActivity activity) {
		this.activityRef = new WeakReference(activity);
	}

	// -------------------------------------------------------------------------
	// JavaScript interface methods
	// -------------------------------------------------------------------------

	@JavascriptInterface
	public void closeWindow() {
		Activity a = (Activity) activityRef.get();
		if (a != null) {
			a.finish();
		}
	}

	@JavascriptInterface
	public void showToast(String message) {
		MyApplication.showToast(message,
				1000);
	}

	@JavascriptInterface
	public void showNews(final int uid) {

		final MainActivity a = (MainActivity) activityRef.get();
		if (a == null) {
			return;
		}

		// A stored row with this uid means the news can open without a network call.
		if (DbManager.count(
				"news", "uid=" + uid) > 0) {
			openNews(a, uid);
			return;
		}

		// The download runs off the calling thread; fetchNews itself posts any UI work back to the
		// UI thread.
		new Thread(() -> fetchNews(uid)).start();

	}

	@JavascriptInterface
	public void showVolcanoOnMap(final int vuid) {

		final MainActivity a = (MainActivity) activityRef.get();
		if (a == null) {
			return;
		}

		// Bridge calls arrive on a WebView background thread, so the map call is posted to the UI
		// thread.
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				a.showVolcanoOnMap(vuid);
			}
		});

	}

	// -------------------------------------------------------------------------
	// Private helpers
	// -------------------------------------------------------------------------

	/** Downloads the news data and opens the news; falls back to the browser on failure. */
	private void fetchNews(int newsId) {

		boolean success = true;

		try {
			BaseBundle data = HttpClient.fetchCached(
					"https://data.appserver.example" +
							"/app/data/nData-" + newsId + ".dat",
					3600);

			int code = data.getInt("code");

			// A non-200 code, a null response or any exception counts as failure and leads to the
			// browser fallback.
			if (code == 200) {
				String responseString = data.getString("response");
				if (responseString != null) {
					Volcano.importVolcanoes(responseString);
					success = true;
				} else {
					success = false;
				}
			} else {
				success = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}

		// Rechecked after the download, since the activity may have been released while the thread
		// ran.
		final MainActivity a1 = (MainActivity) activityRef.get();
		if (a1 == null) {
			return;
		}

		if (success) {
			openNews(a1, newsId);
		} else {
			String url = "https://www.newsportal.example" +
					"/view_news/" + newsId + "/news.html";
			// Entitled users get an extra query flag on the fallback page.
			if (MyApplication.isEntitled()) {
				url += "?openedFromPro";
			}
			final String url_ = url;
			a1.runOnUiThread(() ->
					openUrl(a1, url_));
		}
	}

	/** Opens the news activity on the UI thread. */
	private void openNews(MainActivity a, int uid) {
		if (a == null) {
			return;
		}
		a.runOnUiThread(() -> openNewsActivity(a, uid));
	}

	private static void openNewsActivity(MainActivity a, int uid) {

		Intent intent = null;
		try {
			intent = new Intent(a,
					ActivityVolcanoNews.class);
			intent.putExtra("vNews", true);
			intent.putExtra("newsId", uid);
			a.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Opens the url in a browser. */
	private static void openUrl(MainActivity a, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			a.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
