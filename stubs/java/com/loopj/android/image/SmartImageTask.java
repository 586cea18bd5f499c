// Stand-in for loopj's SmartImageTask: one image download for a SmartImageView, run on a shared
// pool of background threads. OnCompleteListener is told on the main thread once the image is
// set (it is not told when the download fails).
package com.loopj.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageTask implements Runnable {

    public abstract static class OnCompleteListener {
        public abstract void onComplete();
    }

    interface Result {
        void onLoaded(Bitmap bitmap);
    }

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Decoded images by URL, up to 4 MB. */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final String url;
    private final Result result;
    private volatile boolean cancelled;

    SmartImageTask(String url, Result result) {
        this.url = url;
        this.result = result;
    }

    static Bitmap cached(String url) {
        synchronized (CACHE) {
            return CACHE.get(url);
        }
    }

    void start() {
        POOL.execute(this);
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        Bitmap bitmap = cached(url);
        if (bitmap == null) {
            bitmap = download(url);
            if (bitmap == null || cancelled) return;
            synchronized (CACHE) {
                CACHE.put(url, bitmap);
            }
        }
        final Bitmap loaded = bitmap;
        MAIN.post(() -> {
            if (!cancelled) result.onLoaded(loaded);
        });
    }

    private static Bitmap download(String address) {
        HttpURLConnection conn = null;
        try {
            // as every request of the app (app.net.HttpClient): to app.server.url when it is set
            conn = (HttpURLConnection) new URL(app.net.HttpClient.redirect(address)).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = new BufferedInputStream(conn.getInputStream())) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
