package app.net;

import app.activity.AppCache;

import android.os.Bundle;
import android.text.TextUtils;

import com.garmetec.garmetec.MyApplication;

import app.helpers.DiagnosticReport;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP client utility with cache support.
 */
public abstract class HttpClient {


    /**
     * Fetch the url, optionally falling back to a cached copy of any age.
     *
     * @param url the Url to fetch
     * @param maxAge seconds maximum from file system storage for fetched URL
     * @param prefetch when true, a cached copy of any age is returned if the request fails
     * @return bundle with code and response
     */
    public static Bundle fetch(final String url, final int maxAge, final boolean prefetch) {
        // Without prefetch this is just fetchCached, with no stale fallback.
        if (!prefetch) {
            return fetchCached(url, maxAge);
        }

        Bundle result = fetchCached(url, maxAge);
        int code = result.getInt("code");
        if (code == HttpURLConnection.HTTP_OK) {
            return result;
        }
        // Reset to 0 so that when no cached copy is found, the caller gets 0 instead of the failed
        // HTTP code.
        result.putInt("code", 0);
        String diskFileName = url.replace('/', '-') + ".d";
        if (MyApplication.getInstance() == null) {
            return result; // no context
        }
        byte[] byteArray;
        try {
            // 999999999 seconds is about 31.7 years, so a copy of any age is accepted.
            byteArray = AppCache.readCachedFile(MyApplication.getInstance(), diskFileName, 999999999);
            if (byteArray != null) {
                String inputLineString = new String(byteArray, StandardCharsets.UTF_8);
                result.putInt("code", HttpURLConnection.HTTP_OK);
                result.putString("response", inputLineString);
                return result;
            }
        } catch (IOException ioex) {
            return result;
        }
        return result;
    }

    /**
     * Request method, served from the cache if a copy younger than maxAge exists.
     * Successful responses are stored into the cache when maxAge is positive.
     *
     * @param url url to fetch
     * @param maxAge seconds maximum from file system storage, 0 to bypass the cache
     * @return map code and response
     */
    public static Bundle fetchCached(final String url, final int maxAge) {
        Bundle result = new Bundle();
        String diskFileName = url.replace('/', '-') + ".d";

        // With maxAge 0 or negative, the cache is neither read nor written, and every call goes to
        // the network.
        if (maxAge > 0) {
            byte[] byteArray;
            try {
                byteArray = AppCache.readCachedFile(MyApplication.getInstance(), diskFileName, maxAge);
                if (byteArray != null) {
                    String inputLineString = new String(byteArray, StandardCharsets.UTF_8);
                    result.putInt("code", HttpURLConnection.HTTP_OK);
                    result.putString("response", inputLineString);
                    return result;
                }
            } catch (IOException ioex) {
                // ignore
            }
        }
        // Each call builds a new client with fixed settings. postForm and uploadImage repeat this
        // with their own values.
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(20000, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build();
        Request request = new Request.Builder()
            .url(redirect(url))
            .build();

        try (Response response = client.newCall(request).execute()) {
            // Any HTTP reply, including error codes, counts as the network being available. Only
            // an IOException clears the flag.
            MyApplication.networkAvailable = true;
            int code = response.code();
            result.putInt("code", code);
            if (code == HttpURLConnection.HTTP_OK) {
                // A 200 with no body is returned and cached as an empty string.
                String inputLineString = "";
                if (response.body() != null) {
                    inputLineString = response.body().string();
                }
                result.putString("response", inputLineString);
                if (maxAge > 0) {
                    try {
                        // Only 200 responses are cached. A failed cache write is swallowed so that
                        // the fetched response is still returned.
                        AppCache.saveToCache(MyApplication.getInstance(), inputLineString.getBytes(StandardCharsets.UTF_8), diskFileName);
                    } catch (IOException | NullPointerException e) {
                        // a failed cache write is ignored
                    }
                }
            }
        } catch (IOException ioex) {
            MyApplication.networkAvailable = false;
            DiagnosticReport.appendLog(1, "http ex " + ioex);
            // 501 marks a transport failure, as opposed to a code the server actually sent.
            result.putInt("code", 501);
        }

        return result;
    }

    /**
     * Convert the given age to file suffix.
     *
     * @param ageSecs age in seconds
     * @param allowAgedFile when true, the 14-day suffix is used
     * @return php age string suffix
     */
    public static String cacheSuffixForAge(int ageSecs, boolean allowAgedFile) {

        // Bands are inclusive upper bounds. 900 gives "_15min" and 901 gives "_1hr". Zero or
        // negative ages also give "_15min". 86400 (one day) gives the empty suffix, and 345600
        // (four days) gives "_4d".
        String id = "_14d";

        // allowAgedFile overrides the age completely.
        if (allowAgedFile) {
            // keep the 14-day suffix
        } else if (ageSecs <= 900) {
            id = "_15min";
        } else if (ageSecs <= 3600) {
            id = "_1hr";
        } else if (ageSecs <= 7200) {
            id = "_2hr";
        } else if (ageSecs <= 4 * 3600) {
            id = "_4hr";
        } else if (ageSecs <= 24 * 3600) {
            id = "";
        } else if (ageSecs <= 4 * 24 * 3600) {
            id = "_4d";
        } else {
            id = "_14d";
        }

        return id;
    }

    /**
     * Make a http post request, read-out and return response.
     *
     * @param postUrl the url to send this post, usually https://
     * @param postBody form fields
     * @return bundle with code and response
     */
    public static Bundle postForm(final String postUrl, final HashMap postBody) {

        Bundle result = new Bundle();

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
            .setType(MultipartBody.FORM);

        // Every key and value must be a String, or the cast throws ClassCastException.
        Set mapEntries = postBody.entrySet();
        for (Object mapEntry : mapEntries) {
            Map.Entry entry = (Map.Entry) mapEntry;
            multipartBuilder.addFormDataPart((String) entry.getKey(), (String) entry.getValue());
        }

        MultipartBody forms = multipartBuilder.build();
        Request request = new Request.Builder()
            .url(redirect(postUrl))
            .post(forms)
            .build();

        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(20000, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build();

        try (Response response = client.newCall(request).execute()) {
            MyApplication.networkAvailable = true;
            int code = response.code();
            result.putInt("code", code);
            // The body is read only for 200, 301 and 302. For other codes the bundle holds just
            // the code.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_MOVED_PERM ||
                code == HttpURLConnection.HTTP_MOVED_TEMP) {
                result.putString("response", response.body().string());
            }
        } catch (IOException ioex) {
            MyApplication.networkAvailable = false;
            result.putInt("code", 501);
        }

        return result;
    }

    /**
     * Upload image to the server.
     *
     * @param file image file, may be null
     * @param uploadMap form fields sent with the image
     * @return fetch response
     */
    public static Bundle uploadImage(File file, HashMap uploadMap) {

        Bundle result = new Bundle();
        String userUploadUrl = "https://uploads.example/app/imageUploadApp.php";

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
            .setType(MultipartBody.FORM);

        // Without a file, only the form fields are sent. The image part goes first in the
        // multipart body.
        if (file != null) {
            MediaType mediaType = MediaType.parse("image/*");
            multipartBuilder.addFormDataPart("image", file.getName(), RequestBody.create(mediaType, file));
        }

        Set mapEntries = uploadMap.entrySet();
        for (Object mapEntry : mapEntries) {
            Map.Entry entry = (Map.Entry) mapEntry;
            multipartBuilder.addFormDataPart((String) entry.getKey(), (String) entry.getValue());
        }

        MultipartBody forms = multipartBuilder.build();
        Request request = new Request.Builder()
            .url(redirect(userUploadUrl))
            .post(forms)
            .build();

        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15000, TimeUnit.MILLISECONDS)
            .readTimeout(15000, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build();

        // Unlike fetchCached and postForm, this never updates networkAvailable. The body is read
        // for any status code.
        try (Response response = client.newCall(request).execute()) {
            result.putInt("code", response.code());
            if (response.body() != null) {
                result.putString("response", response.body().string());
            }
        } catch (IOException ioex) {
            result.putInt("code", 501);
        }
        return result;
    }

    /**
     * Append suffix to php portion, if any.
     *
     * @param inUrl to link
     * @param suffix to append
     * @return adjusted php script name
     */
    public static String appendPhpSuffix(final String inUrl,
                                         @SuppressWarnings("SameParameterValue") final String suffix) {
        String url = inUrl;

        // An empty or null suffix returns the url unchanged.
        if (TextUtils.isEmpty(suffix)) {
            return url;
        }

        // Anything after the last ".php" is dropped. "a/list.php?x=1" with "_4d" becomes
        // "a/list_4d.php". A url without ".php" gets one appended, so "a/list" becomes
        // "a/list_4d.php".
        int phpix = url.lastIndexOf(".php");
        if (phpix > 0) {
            url = url.substring(0, phpix) + suffix + ".php";
        } else {
            url = url + suffix + ".php";
        }
        return url;
    }

    /**
     * With the system property app.server.url set (e.g. http://127.0.0.1:8765), the url's scheme, host
     * and port are replaced by it, keeping path and query; unset, the url stands.
     */
    public static String redirect(String url) {
        String server = System.getProperty("app.server.url");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", java.util.regex.Matcher.quoteReplacement(server.replaceAll("/+$", "")));
    }


}
