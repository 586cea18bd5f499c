/*
 * A WorkManager worker that, for task 23, downloads recent news articles for each configured
 * language and category, stores them through Article.add and then trims the stored set. doWork
 * uses the same optional gate-key claim and release as the quake worker. performWork sends
 * receiver code 8 before the work and code 9 in a finally block, even when loading throws.
 * loadArticles applies a five-minute global cooldown and builds one request per language and
 * category, choosing a cache suffix from the time since that pair's stored timestamp.
 * parseArticles turns each JSON reply into articles and then advances that pair's timestamp.
 */
package com.garmetec.garmetec.HTTP;

import app.data.Article;

import app.helpers.LanguageCodes;

import app.net.HttpClient;
import app.net.NotificationRegistry;

import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garmetec.garmetec.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundWorkerArticles extends Worker {
    public BackgroundWorkerArticles(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String gateKey = getInputData().getString("gate_key");
        if (gateKey != null && !gateKey.isEmpty()) {
            // When the key cannot be claimed, the run reports success without sending codes 8 or
            // 9.
            if (!MyApplication.claimKey(gateKey)) return ListenableWorker.Result.success();
            try {
                return performWork();
            } finally {
                MyApplication.releaseKey(gateKey);
            }
        } else {
            return performWork();
        }
    }

    private ListenableWorker.Result performWork() {
        ResultReceiver rcv = NotificationRegistry.getReceiver();
        Bundle resultData = new Bundle();

        if(rcv != null) {
            rcv.send(8, resultData);
        }

        // Any other task id does no work, yet still sends both codes and returns success.
        int taskId = getInputData().getInt("taskId", 0);

        ListenableWorker.Result ret = ListenableWorker.Result.success();
        try {
            if (taskId == 23) {
                loadArticles();
            }
        } catch(Throwable e) {
            // Only throwables escaping loadArticles cause failure, because errors from each
            // request and from cleanup are swallowed inside it.
            ret = ListenableWorker.Result.failure();
        } finally {
            if(rcv != null) {
                rcv.send(9, resultData);
            }
        }
        return ret;
    }

    /**
     * Returns without changes on a non-200 code, a null body or a missing "articles" or "results".
     * Malformed JSON throws JSONException to the caller, which ignores it. languageAndCategoryKey
     * is the preference key whose timestamp is updated after the loop.
     */
    private void parseArticles(String fileName, String languageAndCategoryKey) throws JSONException {

        BaseBundle resJson = HttpClient.fetchCached(fileName, 600);
        int code = resJson.getInt("code");
        if (code != 200) {
            return;
        }
        String response = resJson.getString("response");
        if (response == null) {
            return;
        }
        JSONObject root = new JSONObject(response);
        JSONObject articlesObj = root.optJSONObject("articles");
        if (articlesObj == null) {
            return;
        }

        int tstamp = articlesObj.optInt("tstamp", 0);
        int range = articlesObj.optInt("range", 0);
        JSONArray results = articlesObj.optJSONArray("results");
        if (results == null) {
            return;
        }

        for (int i = 0; i < results.length(); i++) {
            JSONObject entry = results.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String title = entry.optString("title", "");
            String urlStr = entry.optString("url", "");
            // The default is null so that entries without an image are skipped just below and
            // never stored.
            String image = entry.optString("image", null);
            String imageCaption = entry.optString("imageCaption", "");
            // Missing category and sourceId default to 2 and 5.
            int category = entry.optInt("category", 2);
            int sourceId = entry.optInt("sourceId", 5);

            if (TextUtils.isEmpty(image)) {
                continue;
            }

            String publishedAt = entry.optString("publishedAt", null);
            // When "publishedAt" is absent, separate date D and time T are joined as D + "T" + T +
            // "Z", the UTC shape parseTimestamp tries first.
            if (TextUtils.isEmpty(publishedAt)) {
                String date = entry.optString("date", null);
                String time = entry.optString("time", null);
                if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
                    publishedAt = date + "T" + time + "Z";
                }
            }
            // A missing or unparsable date becomes the current time in seconds, narrowed to int.
            int articleDate = (int)parseTimestamp(publishedAt);

            String updatedAtStr = entry.optString("updatedAt", null);
            int updatedAt;
            if (TextUtils.isEmpty(updatedAtStr)) {
                updatedAt = articleDate;
            } else {
                updatedAt = (int)parseTimestamp(updatedAtStr);
            }
            String body = entry.optString("body", "");
            // The body is capped at 700 characters before storage.
            if (body.length() > 700) {
                body = body.substring(0, 700);
            }
            String sourceName = null;
            JSONObject sourceObj = entry.optJSONObject("source");
            if (sourceObj != null) {
                sourceName = sourceObj.optString("name", null);
                if (TextUtils.isEmpty(sourceName)) {
                    sourceName = sourceObj.optString("domain", null);
                }
            }
            if (TextUtils.isEmpty(sourceName)) {
                try {
                    Uri uri = Uri.parse(urlStr);
                    String host = null;
                    if (uri != null) {
                        host = uri.getHost();
                    }
                    if (host != null && host.startsWith("www.")) {
                        host = host.substring(4);
                    }
                    sourceName = host;
                } catch (Throwable ignored) {}
            }
            if (TextUtils.isEmpty(sourceName)) {
                sourceName = "NewsAPI.ai";
            }

            String lang = entry.optString("language", null);
            int languageId = LanguageCodes.languageIdOfCode3(lang);
            // An unrecognised non-empty code keeps whatever languageIdOfCode3 returned. Only a
            // missing or empty language falls back to currentLanguageId().
            if (languageId <= 0 && (lang == null || lang.isEmpty())) {
                languageId = LanguageCodes.currentLanguageId();
            }

            String newsId = entry.optString("extId", null);

            String relatedId = null;
            String relatedTitle = null;
            String relatedUrl = null;

            Article.add(category, 0, articleDate, updatedAt, languageId, emptyIfNull(title), emptyIfNull(body), image, imageCaption, emptyIfNull(urlStr), sourceId, sourceName, newsId, relatedId, relatedTitle, relatedUrl);
        }

        // update tstamp after processing all articles
        if (tstamp > 0 && range > 0) {
            String key = languageAndCategoryKey;
            int onlyShowChangedFrom = MyApplication.getIntPref(key);
            int stampToSave = tstamp;
            // If the window start (tstamp - range) is later than the stored stamp, the stored
            // stamp is kept, so the next request's age still covers the gap. Example: stored 1000,
            // tstamp 5000, range 3000 gives 2000 > 1000, so 1000 is kept. Otherwise tstamp is
            // saved.
            if(onlyShowChangedFrom > 0 && (tstamp - range) > onlyShowChangedFrom) {
                stampToSave = onlyShowChangedFrom;
            }
            MyApplication.putIntPref(key, stampToSave);
        }

    }

    /**
     * One key prefix per category (the language code follows it); any other value shares the plain prefix.
     */
    private static String getUpdatedAtKey(int languageAndCategoryPair) {
        if (languageAndCategoryPair == 1) {
            return "articlesUpdatedAtV";
        } else if (languageAndCategoryPair == 2) {
            return "articlesUpdatedAtEQ";
        } else if (languageAndCategoryPair == 3) {
            return "articlesUpdatedAtTS";
        } else {
            return "articlesUpdatedAt";
        }
    }

    private void loadArticles() {
        // Nothing runs, not even cleanup, unless the "showNewsWeb" preference is on.
        if (!MyApplication.getBoolPref("showNewsWeb")) {
            return;
        }

        // The time since the last run is in seconds, and under 300 s the method returns. The new
        // time is saved before any request, so failed loads also wait five minutes.
        long timeSinceLastFetch = (System.currentTimeMillis() - MyApplication.getLongPref("lastArticlesLoad"))/1000;
        if(timeSinceLastFetch < 5*60) {
            return;
        }
        MyApplication.putLongPref("lastArticlesLoad", System.currentTimeMillis());

        String languageCommaList = MyApplication.getStringPref("newsLanguages");
        if (languageCommaList == null || languageCommaList.trim().isEmpty() ) {
            languageCommaList = LanguageCodes.currentLanguage();
        }
        // Spaces around commas are dropped, so "en , de" yields "en" and "de".
        String[] languages = languageCommaList.split("\\s*,\\s*");

        int showNewsWebCategories = MyApplication.getIntPref("showNewsWebCategories");
        int[] categories;
        // A setting of 0 loads categories 2, 3 and 1; a setting of 2 loads 2 and 3; any other
        // value loads only 1.
        if(showNewsWebCategories == 0) {
            categories = new int[] { 2, 3, 1 };
        }
        else if(showNewsWebCategories == 2) {
            categories = new int[] { 2, 3 };
        }
        else {
            categories = new int[] { 1 };
        }

        for (String language_code : languages) {
            for (int category : categories) {
                String languageAndCategory = getUpdatedAtKey(category) + language_code;

                // fetch articles

                int lastTimestamp = MyApplication.getIntPref(languageAndCategory);
                int nowTimestamp = (int)(System.currentTimeMillis() / 1000);
                // The age is in seconds with 30 s of slack, or two weeks (1 209 600 s) when no
                // stamp is stored. A stamp in the future gives a negative age, which is clamped to
                // 0.
                int differenceSinceLastLoad = (lastTimestamp > 0)
                                                    ? (nowTimestamp - lastTimestamp + 30)
                                                    : (2 * 7 * 24 * 3600);
                if (differenceSinceLastLoad < 0) {
                    differenceSinceLastLoad = 0;
                }

                int uid = getInputData().getInt("uid", 0);
                // The suffix depends on the age and on whether input uid is exactly 1.
                String suffix = HttpClient.cacheSuffixForAge(differenceSinceLastLoad, uid == 1);

                String host = "https://www.datafeed.example";

                // Empty codes, such as one produced by a leading comma, send no request.
                if(!language_code.isEmpty()) {
                    String fileName = HttpClient.appendPhpSuffix(host+"/api/news/getLastArticles.php", suffix) + "?lang="+language_code;
                    // category 3 is not loaded
                    if(category != 3) {
                        // Category 1 sends no category parameter, and only category 2 adds one.
                        if (category == 2) {
                            fileName += "&category=2";
                        }
                        // Each request fails on its own, so one bad reply does not stop the
                        // remaining languages and categories.
                        try {
                            parseArticles(fileName, languageAndCategory);
                        } catch (Throwable t) {
                            // silently ignore
                        }
                    }
                }

            }

        }

        // clean up stored articles
        try {
            // Runs once after all requests, whether they succeeded or not, and its errors are
            // ignored too.
            Article.cleanup(3000, null);
        } catch(Throwable t) {
            // silently ignore
        }

    }

    private static String emptyIfNull(String value) {
        return (value == null) ? "" : value;
    }

    /**
     * Returns Unix seconds. It tries the UTC "Z" form with and without milliseconds, then numeric
     * offsets (XXX) with and without milliseconds. For example, "…T12:00:00+02:00" fails both "Z"
     * patterns and matches the third. Empty or unparsable text gives the current time.
     */
    private static long parseTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isEmpty()) {
            return System.currentTimeMillis()/1000;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse(timestamp);
            if (d != null) {
                return d.getTime()/1000;
            }
        } catch (Exception ignored) {}
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse(timestamp);
            if (d != null) {
                return d.getTime()/1000;
            }
        } catch (Exception ignored) {}
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            Date d = sdf.parse(timestamp);
            if (d != null) {
                return d.getTime()/1000;
            }
        } catch (Exception ignored) {}
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
            Date d = sdf.parse(timestamp);
            if (d != null) {
                return d.getTime()/1000;
            }
        } catch (Exception ignored) {}
        return System.currentTimeMillis()/1000;
    }
}
