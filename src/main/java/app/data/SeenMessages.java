package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Push payloads already handled, so a message delivered twice (by both push services, or
 * repeated) is handled once. The last 500 are kept as SHA-1 digests in the "seen_messages"
 * preferences.
 */
public abstract class SeenMessages {

    private static final String PREFS = "seen_messages";
    private static final String KEY = "digests";
    private static final int MAX_ENTRIES = 500;

    private static SharedPreferences prefs;
    private static final LinkedHashSet<String> seen = new LinkedHashSet<>();

    public static synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        seen.clear();
        String json = prefs.getString(KEY, "");
        if (json == null || json.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) seen.add(arr.getString(i));
        } catch (JSONException e) {
            seen.clear();
        }
    }

    public static synchronized boolean contains(String message) {
        return message != null && seen.contains(digest(message));
    }

    /**
     * Remembers a message; the oldest is forgotten beyond 500.
     */
    public static synchronized void add(String message) {
        if (message == null) return;
        seen.remove(digest(message));
        seen.add(digest(message));
        Iterator<String> it = seen.iterator();
        while (seen.size() > MAX_ENTRIES && it.hasNext()) {
            it.next();
            it.remove();
        }
        if (prefs != null) prefs.edit().putString(KEY, new JSONArray(seen).toString()).apply();
    }

    private static String digest(String message) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime has SHA-1; the text itself is the fallback key.
            return message;
        }
    }
}
