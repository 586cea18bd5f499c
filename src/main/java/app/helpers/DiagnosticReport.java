package app.helpers;

import android.content.Context;
import android.os.Build;

import app.data.DbManager;
import app.topic.Topic;
import com.garmetec.garmetec.FIREBASE.MyFirebaseMessagingService;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.PUSH.PushReceiver;

import java.util.ArrayDeque;
import java.util.Deque;

/// Builds the app's diagnostic report.
public abstract class DiagnosticReport {

    /// Maximum number of recent app log lines included in diagnostic reports.
    private static final int RECENT_LOG_LIMIT = 100;

    /// Recent diagnostic log lines, oldest first.
    private static final Deque<String> recentLog = new ArrayDeque<>(RECENT_LOG_LIMIT);

    /// Time when quakes were last loaded locally.
    public static long lastQuakeLoadTime = 0;

    /// Last quake data description.
    public static String lastQuakeDataStr = "";

    /// Time when volcano data was last imported locally.
    public static long lastVolcanoImportTime = 0;

    /// Text of the last DB error.
    public static String lastDbError = "";

    /// Time of the first activity after app start.
    public static long firstActivityTime = 0;

    /// Returns the database health line, or the error type if the check fails.
    public static String dbHealthReport() {
        // Any Throwable from the health check becomes one line with only the exception's simple
        // name, so the report is always built.
        StringBuilder sb = new StringBuilder();
        try {
            String health = DbManager.checkHealth().name();
            sb.append("db_health=").append(health).append('\n');
        } catch (Throwable throwable) {
            sb.append("db_health_error=")
                    .append(throwable.getClass().getSimpleName())
                    .append('\n');
        }
        return sb.toString();
    }

    /// Builds the compact database snapshot section of diagnostic reports.
    public static String dbSnapshotReport() {
        StringBuilder sb = new StringBuilder();
        // The counts are taken before anything is appended, so if one fails the section holds only
        // the error line and no partial counts.
        try {
            // An empty filter counts all rows. The next two count rows not deleted, and rows not
            // deleted with parentid 0.
            int earthquakeCount = DbManager.count("earthquakes", "");
            int activeEarthquakeCount = DbManager.count("earthquakes", "deleted=0");
            int mainEarthquakeCount = DbManager.count("earthquakes", "parentid=0 AND deleted=0");
            int volcanoCount = DbManager.count("volcanoes", "");
            double displayMinMagnitude = MyApplication.getMinMagShown();
            int displayMaxAge = MyApplication.getIntPref("maxAge");
            sb.append("minMag / mAge=")
                    .append(displayMinMagnitude + "/" + displayMaxAge)
                    .append('\n');
            sb.append("eq_count=").append(earthquakeCount).append('\n');
            sb.append("eq_not_del_count=").append(activeEarthquakeCount).append('\n');
            sb.append("eq_valid_count=").append(mainEarthquakeCount).append('\n');
            sb.append("v_count=").append(volcanoCount).append('\n');
            sb.append("last_db_error=").append(lastDbError).append('\n');
        } catch (Throwable throwable) {
            sb.append("db_snapshot_error=")
                    .append(throwable.getClass().getSimpleName())
                    .append('\n');
        }
        return sb.toString();
    }

    /// Builds the full diagnostic report with all sections.
    public static String buildReport(Context context, String user) {
        // Every section ends with a newline, so each "=== ... ===" header starts on its own line.
        // The caller's text is written as the "reason" value.
        return "reason=" + user + "\n"
                + "\n=== ENV ===\n" + envReport(context)
                + "\n=== LAST_ACTIVITY ===\n" + lastActivityReport()
                + "\n=== DB ===\n" + dbSnapshotReport()
                + "\n=== DB_HEALTH ===\n" + dbHealthReport()
                + "\n=== APP_LOG ===\n" + appLogReport();
    }

    /// Builds the environment section: app identity, build data, feature flags and key local timings.
    public static String envReport(Context context) {
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        sb.append("app=").append(MyApplication.isAllQuakes() ? "AQ" : "VE").append('\n');
        sb.append("now=").append(TimeFormatter.formatDateTime(now)).append('\n');
        sb.append("app_version=").append(MyApplication.isAllQuakes() ? "1.1.4" : "2.22.4");
        sb.append('\n');
        sb.append("build_number=").append(456).append('\n');
        sb.append("db_state=").append(MyApplication.getIntPref("dbStateCode")).append('\n');
        sb.append("api=").append(Build.VERSION.SDK_INT).append('\n');
        sb.append("device=").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append('\n');
        sb.append("locale=").append(LanguageCodes.currentLanguage()).append('\n');
        sb.append("is_pro=").append(MyApplication.isEntitled() ? "true" : "false").append('\n');
        // These lines appear only when isPro() is true at the time the report is built.
        if (MyApplication.isEntitled()) {
            sb.append("pro_version=").append(MyApplication.proSource).append('\n');
            sb.append("token=").append(MyApplication.getStringPref("user_appToken")).append('\n');
        }
        sb.append("has_internet=").append(MyApplication.networkAvailable ? "true" : "false").append('\n');
        sb.append("app startuptime=")
                .append(TimeFormatter.formatDateTime(MyApplication.appStartTime))
                .append(" - ")
                .append(formatAgo(MyApplication.appStartTime))
                .append('\n');
        sb.append("first activity=")
                .append(TimeFormatter.formatDateTime(firstActivityTime))
                .append(" - ")
                .append(formatAgo(firstActivityTime))
                .append('\n');
        // Volcano lines are present only while volcano data is enabled.
        if (MyApplication.hasVolcanoes()) {
            sb.append("volcano data loaded=")
                    .append(MyApplication.getBoolPref("volcanoFileLoaded") ? "true" : "false")
                    .append('\n');
            sb.append("last volcano data import=")
                    .append(TimeFormatter.formatDateTime(lastVolcanoImportTime))
                    .append(" - ")
                    .append(formatAgo(lastVolcanoImportTime))
                    .append('\n');
        }
        return sb.toString();
    }

    /// Builds the last-activity section with available quake data and selected messaging state.
    public static String lastActivityReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("last_quake_load_time=")
                .append(TimeFormatter.formatDateTime(lastQuakeLoadTime))
                .append('\n');
        sb.append("last_quake_data_str=")
                .append(lastQuakeDataStr)
                .append('\n');
        sb.append("mes_service=").append(MyApplication.isPushyEnabled() ? "PS" : "FB").append('\n');
        sb.append("num_messages_fb=").append(MyFirebaseMessagingService.messageCount).append('\n');
        sb.append("num_messages_ps=").append(PushReceiver.receiveCount).append('\n');
        sb.append("mes_stats=")
                .append(MyApplication.getIntPref("pushyFaster") + "/" + MyApplication.getIntPref("fcmFaster"))
                .append('\n');
        // Writes one line per Topic value, 1 if enabled and 0 if not. A new Topic adds its line
        // without changes here.
        for (Topic topic : Topic.values()) {
            sb.append("topic_").append(topic.name()).append('=')
                    .append(MyApplication.isTopicEnabled(topic) ? '1' : '0').append('\n');
        }
        return sb.toString();
    }

    /// Returns the current recent app log lines.
    public static synchronized String appLogReport() {
        StringBuilder sb = new StringBuilder();
        for (String logLine : recentLog) {
            sb.append(logLine).append('\n');
        }
        return sb.toString();
    }

    /// Adds one line to the recent app log if its level is enabled.
    public static synchronized void appendLog(int requiredLevel, String text) {
        // A line is kept only when debugLevel >= requiredLevel. log() passes 0, so its lines are
        // dropped only for a negative debugLevel.
        if (MyApplication.debugLevel < requiredLevel) {
            return;
        }
        // Drops the oldest line before adding at 100 entries, so the deque never exceeds
        // RECENT_LOG_LIMIT.
        if (recentLog.size() == RECENT_LOG_LIMIT) {
            recentLog.removeFirst();
        }
        // Prefix is milliseconds since app startup, e.g. "1520 opened map".
        recentLog.addLast((System.currentTimeMillis() - MyApplication.appStartTime) + " " + text);
    }

    /// Adds a normal recent-log line.
    public static synchronized void log(String text) {
        appendLog(0, text);
    }

    /// Formats elapsed time in seconds for diagnostic labels.
    private static String formatAgo(long time) {
        // Whole seconds with truncation, e.g. 65432 ms gives "65s ago". A time still at its
        // default 0 shows the full time since the epoch.
        return Math.round((System.currentTimeMillis() - time) / 1000) + "s ago";
    }

}
