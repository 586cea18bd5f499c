/*
 * Turns incoming push payloads into Android notifications. Quake records arrive as
 * newline-separated text. They are deduplicated, parsed, and filtered against the user's
 * magnitude, age, location and re-alert rules, then shown and handed to a background ingest job;
 * volcano news and tsunami payloads follow their own decode-and-filter paths. Each path ends in
 * showNotification, which picks a target activity, a channel (one per magnitude band, plus
 * default, quiet-mode and tsunami channels), an icon and a notification id, and applies sound,
 * vibration and lights itself only below Android 8, where channels cannot carry them. On Android 8
 * and above createChannels must have run before a channel id is used, and initNotifications does
 * this once per process; registerForPush and initNotifications start push registration for the two
 * transports.
 */
package app.activity;

import androidx.work.WorkManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import app.data.DbManager;
import app.data.EruptionReport;
import app.data.FeedItem;
import app.data.Location2;
import app.data.LocationCache;
import app.data.Quake;
import app.data.QuakeAlertLog;
import app.data.QuakeCache;
import app.data.QuakeSnapshot;
import app.data.RecordParser;
import app.data.SeenMessages;
import app.data.Volcano;
import app.data.VolcanoNewsSnapshot;

import app.helpers.DiagnosticReport;
import app.helpers.LanguageCodes;

import app.push.PushSubscribeTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Data;

import com.garmetec.garmetec.ActivitySingleViewEQ;
import com.garmetec.garmetec.ActivityTsunamiAlerts;
import com.garmetec.garmetec.ActivityVolcanoNews;
import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.FIREBASE.RegistrationIntentService;
import com.garmetec.garmetec.HTTP.EqIngestWorker;
import com.garmetec.garmetec.LocationActivity;
import com.garmetec.garmetec.MainActivity;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import me.pushy.sdk.Pushy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so all state here is shared process-wide.
 */
public abstract class Notifications {
    /**
     * Loaded once when the class initializes, then incremented in memory by onMessageReceived,
     * which writes both counters back to preferences after every change so they survive restarts.
     */
    public static int pushyFasterCount = MyApplication.getIntPref("pushyFaster");
    public static int fcmFasterCount = MyApplication.getIntPref("fcmFaster");

    // Channel ID
    public static String   lowPriorityChannelId     = "channel_low_priority";
    public static String   defaultChannelId         = "channel_default";
    public static String   tsunamiChannelId         = "channel_tsunamis";
    /**
     * Parallel to channelIds: each name labels the id at the same index, and createChannels pairs
     * both with its seven-entry importance array. showNotification relies on this order, with
     * index 0 for volcano news and indices 1 to 6 for quake bands M2 to M7.
     */
    public static String[] channelNames             = {"Volcano News",
                                                       "Small quakes below M3","Quakes M3+","Quakes M4+",
                                                       "Quakes M5+","Quakes M6+","Quakes M7+"};
    public static String[] channelIds               = {"c_volcanoes", "c_m2","c_m3","c_m4","c_m5","c_m6","c_m7"};
    /**
     * Set only by createChannels, so initNotifications creates channels at most once per process;
     * it starts false again after a restart.
     */
    private static boolean channelsCreated = false;

    /**
     * t selects the transport. 0 starts RegistrationIntentService with the "disconnect" extra set
     * to true; any other value runs PushSubscribeTask with false, and only when Pushy already
     * reports a registration. Android can refuse service starts from the background, so such
     * failures are logged to the diagnostic report instead of propagating.
     */
    private static void startPushRegistration( final int t ) {

        if( t==0 ) {

            Intent intent = new Intent(MyApplication.getInstance(), RegistrationIntentService.class);
            intent.putExtra( "disconnect", true );
            try {
                MyApplication.getInstance().startService(intent);
            } catch (Exception e) {
                DiagnosticReport.log( "Err FB "+e );
            }

        } else { // Pushy
            if( Pushy.isRegistered(MyApplication.getInstance()) )
                new PushSubscribeTask( MyApplication.getInstance(), false ).execute();
        }
    }

    /**
     * Always runs the FCM branch first, then the Pushy branch when Pushy is enabled in settings or
     * a registration already exists.
     */
    public static void registerForPush() {

        startPushRegistration( 0 );

        if( MyApplication.isPushyEnabled() || Pushy.isRegistered(MyApplication.getInstance()) )
            startPushRegistration(1);
    }

    /**
     * Maps the notifySoundType preference to a URI: 1 the alarm sound, 2 the ringtone, 3 the URI
     * stored as customSound, and any other value the default notification sound. showNotification
     * applies it only below Android 8, where channels cannot hold a sound.
     */
    public static Uri defaultSoundUri() {
        Uri soundUri;
        switch( MyApplication.getIntPref("notifySoundType") ) {
            case 1: soundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM );
                break;
            case 2: soundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
                break;
            case 3: soundUri = Uri.parse(MyApplication.getStringPref("customSound"));
                if( soundUri==null )
                    soundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
                break;
            default:
                soundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
        }

        // Fallback option
        if( soundUri==null )
            soundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
        return soundUri;
    }

    /**
     * Builds an off/on millisecond pattern that starts with a zero delay and has one 100 ms pulse
     * per magnitude unit from 3 to 7. For example, level 4 gives eight entries, four pulses with
     * 100 ms gaps. Levels below 3 get a single pulse, and 7 or more gets seven.
     */
    public static long[] vibrationPattern(int level) {
        long[] pattern = {0, 100};
        if( level>=7 )
            pattern = new long[] { 0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 };
        else if( level>=6 )
            pattern = new long[] { 0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 };
        else if( level>=5 )
            pattern = new long[] { 0, 100, 100, 100, 100, 100, 100, 100, 100, 100 };
        else if( level>=4 )
            pattern = new long[] { 0, 100, 100, 100, 100, 100, 100, 100 };
        else if( level>=3 )
            pattern = new long[] { 0, 100, 100, 100, 100, 100 };

        return pattern;
    }

    /**
     * Creates the default channel, the quiet-mode channel, one channel per channelIds entry and
     * the tsunami channel. Android keeps a channel's sound and vibration once it exists, so
     * changing them here does not reach channels already created on a device.
     */
    public static void createChannels() {

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
            return; // Needs API 26

        // One importance per channelNames entry, in the same order: volcano news default, M2 and
        // M3 low, M4 default, M5 to M7 high.
        int[] importance = {NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH};

        NotificationManager mNotificationManager = (NotificationManager)(MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
        Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        Uri defaultNotifSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttribs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

        NotificationChannel mChannel;

        // Default
        CharSequence name = MyApplication.getInstance().getString(R.string.app_name) + " - " + MyApplication.getInstance().getString(R.string.default_);
        String description = name.toString();
        mChannel = new NotificationChannel( defaultChannelId, name,  NotificationManager.IMPORTANCE_DEFAULT );
        mChannel.setDescription(description);
        mChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setShowBadge(true);
        // The default channel plays the notification sound but never vibrates.
        mChannel.enableVibration( false );
        mChannel.setSound( defaultNotifSound, audioAttribs );
        mNotificationManager.createNotificationChannel(mChannel);

        // Default low priority (used for quiet mode)
        name = MyApplication.getInstance().getString(R.string.app_name) + " - " + MyApplication.getInstance().getString(R.string.in_quiet_mode);
        description = name.toString();
        // Low importance keeps quiet-mode notifications silent, so no sound is set and vibration
        // is off.
        mChannel = new NotificationChannel( lowPriorityChannelId, name,  NotificationManager.IMPORTANCE_LOW );
        mChannel.setDescription(description);
        mChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        mChannel.setShowBadge(true);
        mChannel.enableVibration( false );
        mNotificationManager.createNotificationChannel(mChannel);

        int idx = 0;
        for( String cName : channelNames ) {
            String cId = channelIds[idx];

            // idx advances before the volcano check, so skipping the volcano channel keeps later
            // channels aligned with their importance. From here on idx is one more than the array
            // index: c_m2 sees 2 and c_m7 sees 7.
            int cImportance = importance[idx++];

            if( !MyApplication.hasVolcanoes() && cId.equals("c_volcanoes") )
                continue;

            description = MyApplication.getInstance().getString(R.string.notificationsfor)+" "+cName;
            mChannel = new NotificationChannel( cId, cName, cImportance );

            mChannel.setDescription(description);
            mChannel.setImportance( cImportance );
            mChannel.setLockscreenVisibility( Notification.VISIBILITY_PUBLIC );
            mChannel.setShowBadge( true );
            mChannel.enableVibration( true );
            // With the shifted idx, c_m3 gets three pulses and c_m7 gets seven, while the volcano
            // channel and c_m2 get one. Volcano, M2 and M3 never call setSound, so they keep the
            // sound a new channel has by default.
            mChannel.setVibrationPattern( vibrationPattern( idx ) );

            // Alarm sound for M6+, default sound for M4 and M5
            if( idx>=6 )
                mChannel.setSound( alarmUri, audioAttribs );
            else if( idx>=4 )
                mChannel.setSound( defaultNotifSound, audioAttribs );

            // Lights only for M5+
            if( idx>=5 ) {
                // The red light applies to c_m5, c_m6 and c_m7, since they see idx 5 to 7.
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
            }

            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Tsunami Alerts always sound the alarm
        name = "tsunamis";
        description = MyApplication.getInstance().getString( R.string.tsunamiWarnings );
        // The tsunami channel is high importance with the alarm sound, vibration and a red light.
        // Its name is a fixed, untranslated string.
        mChannel = new NotificationChannel( tsunamiChannelId, name,  NotificationManager.IMPORTANCE_HIGH );
        mChannel.setDescription(description);
        mChannel.setShowBadge(true);
        mChannel.enableVibration( true );
        mChannel.setSound( alarmUri, audioAttribs );
        mChannel.enableLights( true );
        mChannel.setLightColor( Color.RED );
        mChannel.setLockscreenVisibility( Notification.VISIBILITY_PUBLIC );
        mNotificationManager.createNotificationChannel(mChannel);

        // Set only after every channel call has returned, so a throw part way through leaves the
        // flag false and the next initNotifications tries again.
        channelsCreated = true;
    }

    public static void initNotifications() {

        // On Android 13 and above without notification permission, nothing else runs, including
        // push registration, until permission is granted.
        if (!LocationActivity.hasNotificationPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return; // No notification permission

        if( !channelsCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            createChannels();

        // Subscribe user to our notification channel
        if( MyApplication.isPushyEnabled() )
            new PushSubscribeTask( MyApplication.getInstance(), true ).execute();

        // Initialize FCM registration process
        Intent intent = new Intent(MyApplication.getInstance(), RegistrationIntentService.class);

        try {
            // Starts RegistrationIntentService without the "disconnect" extra, unlike
            // startPushRegistration(0).
            MyApplication.getInstance().startService(intent);
        } catch( Exception e) {
            DiagnosticReport.log("initNotif "+e);
        }

        // If Pushy is disabled in settings but is still connected or registered, this runs the
        // Pushy branch of startPushRegistration, which is PushSubscribeTask with false.
        if ( !MyApplication.isPushyEnabled() && ( Pushy.isConnected() || Pushy.isRegistered(MyApplication.getInstance()) ) )
            startPushRegistration( 1 );
    }

    /**
     * type chooses the target: 0 a quake, 1 volcano news, 2 a quake on the M7 channel, 9 a tsunami
     * alert, anything else the main screen. reportId is both the notification id and the
     * PendingIntent request code, so a second call with the same id replaces the earlier
     * notification and its tap target. mag picks the quake channel and the pre-Android 8
     * vibration. timestamp is in milliseconds and is read only for type 0.
     */
    public static void showNotification( final String content, String text, final int type, int reportId, final Long timestamp, int mag, boolean vibExpired,
                                         boolean forceVibrate, String intent2, Volcano volcano, EruptionReport report, Quake quake ) {

        Intent intent;

        Context ctx = MyApplication.getInstance();
        // Without an application instance the call returns silently and nothing is posted.
        if (ctx == null)
            return;

        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        int smallIcon = R.drawable.ic_notification;
        int colorId = 0; // No color

        boolean quietModeActive = false;
        // Hours run 0 to 23 and the end hour is excluded. For 1 to 6, quiet mode runs from 01:00
        // through 05:59. For 22 to 7 it wraps midnight, from 22:00 through 06:59. Equal hours
        // never turn it on.
        if (MyApplication.getBoolPref("quietMode")) {
            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int beginHour = MyApplication.getIntPref("sleepAfter");
            int endHour = MyApplication.getIntPref("sleepUntil");
            if (beginHour < endHour)
                quietModeActive = beginHour <= currentHour && currentHour < endHour;
            else
                quietModeActive = beginHour > endHour && (beginHour <= currentHour || currentHour < endHour);
        }

        String channelId = defaultChannelId;

        switch( type ) {
            case 0:
                intent = new Intent(ctx, ActivitySingleViewEQ.class);
                intent.putExtra("eqNote", true);
                intent.putExtra("uid", reportId);

                if( quake!=null ) {
                    QuakeSnapshot snapshot = QuakeSnapshot.from(quake);
                    if( snapshot!=null )
                        intent.putExtra("snapshot", snapshot);

                    // Keep the intent distinct per quake
                    intent.setAction("eq_open_"+reportId+"_"+quake.mod);
                }

                // Maps the floored magnitude onto channelIds: 4 gives index 3 (c_m4), anything up
                // to 2 gives index 1 (c_m2), and 8 or more is capped at index 6 (c_m7).
                int idx = Math.max( 1, mag-1 );
                if( idx>6 ) idx = 6;
                channelId = channelIds[idx];
                break;

            case 1: // Volcano eruption reports
                // Volcano news is dropped when the app has no volcano support, or when either the
                // volcano or the report is missing.
                if( !MyApplication.hasVolcanoes() )
                    return;
                intent = new Intent(ctx, ActivityVolcanoNews.class);

                if( volcano==null || report==null )
                    return;

                VolcanoNewsSnapshot vNewsSnapshot = VolcanoNewsSnapshot.from(volcano, report);

                intent.putExtra("vNews", true);
                intent.putExtra("newsId", report.uid);
                intent.putExtra("volcanoId", volcano.uid);
                intent.putExtra( "extra_volcano_news_snapshot", vNewsSnapshot);

                channelId = channelIds[0];
                smallIcon = R.drawable.ic_volcano_sep5b;
                break;

            case 2:
                intent = new Intent(ctx, ActivitySingleViewEQ.class);
                intent.putExtra("eqNote", true);
                intent.putExtra("uid", reportId);
                // Type 2 always uses the M7 channel, whatever mag is.
                channelId = channelIds[6];
                break;

            case 9: // Tsunami Alerts
                intent = new Intent(ctx, ActivityTsunamiAlerts.class);
                // The alert uid is attached only when nonzero; otherwise ActivityTsunamiAlerts
                // opens without a tsunamiUid extra.
                if( reportId!=0 )
                    intent.putExtra("tsunamiUid", reportId );
                channelId = tsunamiChannelId;
                smallIcon = R.drawable.ic_tsunami16;
                break;

            default:
                intent = new Intent(ctx, MainActivity.class);
                channelId = defaultChannelId;
                smallIcon = 2131231257;
                // Only this branch sets colorId, so only these notifications get a tint, and only
                // on Android 8 and above.
                colorId = 2131099675;
                break;
        }

        int currentVer = Build.VERSION.SDK_INT;

        // A non-empty intent2 replaces the intent built above with a plain ACTION_VIEW of that
        // URI, dropping its extras; the chosen channel and icon stay. Tsunami notifications pass
        // an empty string, so they keep their own intent.
        if( intent2!=null && !intent2.isEmpty() )
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent2));

        // Quiet mode replaces every channel with the low-importance one, tsunami included, so on
        // Android 8 and above nothing posted in quiet hours sounds or vibrates.
        if( quietModeActive )
            channelId = lowPriorityChannelId;

        Notification.Builder notificationBuilder;
        if (currentVer >= Build.VERSION_CODES.O) {
            notificationBuilder = NotificationBuilders.createBuilder(ctx, channelId).setSmallIcon(smallIcon)
                    .setContentTitle(content)
                    .setContentText(text)
                    .setTicker(content + ": " + text);

            if( colorId > 0 )
                notificationBuilder.setColor(ContextCompat.getColor(ctx, colorId));
        } else {
            notificationBuilder = new Notification.Builder(ctx).setSmallIcon(smallIcon)
                    .setContentTitle(content)
                    .setContentText(text)
                    .setTicker(content + ": " + text);
        }

        // Both helper entry points pass true here, so their notifications are removed when tapped.
        if( vibExpired )
            notificationBuilder.setAutoCancel( true );

        // Priority only matters below Android 8; on newer versions the channel importance decides
        // instead.
        notificationBuilder.setPriority( Notification.PRIORITY_DEFAULT );
        if( type==0 )
            notificationBuilder.setWhen(timestamp);

        // Fall back to a time based id
        if( reportId==0 )
            reportId = (int) System.currentTimeMillis();

        PendingIntent resultPendingIntent;
        // For tsunami alerts the back stack includes the alert screen's declared parent
        // activities, so Back stays inside the app instead of leaving it.
        if( type==9 ) {
            // Construct a task stack
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            // Adds the detail activity to the back stack
            stackBuilder.addNextIntentWithParentStack(intent);
            // Gets a PendingIntent containing the entire back stack
            resultPendingIntent = stackBuilder.getPendingIntent(reportId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else
            resultPendingIntent = PendingIntent.getActivity(ctx, reportId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(resultPendingIntent);

        // Lower than Android 8 (API 26) alert properties can't be set via channel
        if (currentVer < Build.VERSION_CODES.O && (!quietModeActive || forceVibrate)) {
            if (MyApplication.getBoolPref("notifyVibrate")) {
                // Volcano news and tsunami alerts get a single 300 ms buzz; quakes get one pulse
                // per magnitude unit from vibrationPattern.
                notificationBuilder.setVibrate(type == 1 || type == 9 ? new long[]{0, 300} : vibrationPattern(mag));
            }

            if (MyApplication.getBoolPref("notifyLights")) {
                // The light blinks 700 ms on and 300 ms off.
                notificationBuilder.setLights(0xFF0000, 700, 300);
            }

            if( MyApplication.getBoolPref("notifySound") ) {
                Uri soundUri = defaultSoundUri();
                if (soundUri != null)
                    notificationBuilder.setSound(soundUri);
            }
        }

        // If posting throws, the notification is rebuilt without sound and posted once more under
        // reportId + 1; a failure on that second attempt propagates to the caller.
        try {
            if( currentVer >= Build.VERSION_CODES.N)
                notificationManager.notify(reportId , notificationBuilder.build());
            else
                notificationManager.notify(reportId , notificationBuilder.build());
        } catch (Exception e) {
            notificationBuilder.setSound(null);
            notificationManager.notify(reportId + 1, notificationBuilder.build());
        }
    }

    /**
     * Returns true as soon as any of the three quake alert preferences is on, or any saved
     * location has alerts on. A null location list counts as none.
     */
    public static boolean hasNotificationsEnabled() {
        if( MyApplication.getBoolPref("notifyFeltQuakes")
                || MyApplication.getBoolPref("notifyEarthquakes")
                || MyApplication.getBoolPref("notifyEarthquakesLocal") )
            return true;

        Location2[] locs = Location2.loadAll();
        if( locs != null )
            for( Location2 loc : locs )
                if( loc.alertOn )
                    return true;

        return false;
    }

    /**
     * Queues the raw newline-joined records for EqIngestWorker under the unique name eq_ingest.
     * APPEND_OR_REPLACE chains each request after any pending one, so batches run one at a time in
     * arrival order, and it starts a fresh chain if the previous one failed or was cancelled. The
     * records travel in WorkManager Data, which rejects payloads above its size limit when built.
     */
    public static void enqueueIngest(android.content.Context ctx, String records) {
        Data data = new Data.Builder()
                .putString("quakeData", records)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EqIngestWorker.class)
                .setInputData(data)
                .addTag("eq_ingest")
                .build();

        WorkManager.getInstance(ctx)
                .enqueueUniqueWork("eq_ingest",
                        ExistingWorkPolicy.APPEND_OR_REPLACE,
                        request);
    }

    /**
     * Decides whether one parsed quake gets an alert and, if so, builds the title and subtitle,
     * shows it and records it in QuakeAlertLog. Checks run in this order: top-level and not
     * deleted, global minimum magnitude, age, the unconfirmed preference, then the felt,
     * saved-location, worldwide and local-distance rules. The first matching rule wins, and even a
     * match can still be dropped by the re-alert log.
     */
    public static void notifyQuake(Quake quake) {

        // Skip child rows and deleted quakes
        if( quake.parentId==0 && !quake.deleted )
        {

            // Ignore anything below global threshold
            if( quake.mag >= QuakeConfig.getMinMagnitude()) {
                // Quake time is in seconds. M5 and above may alert up to six hours after the
                // event, smaller quakes up to two. For example, an M4.8 from three hours ago
                // returns here, while an M5.1 of the same age continues.
                long maxAgeSecs = ( quake.mag >= 5) ? 6 * 3600 : 2 * 3600;
                long now = System.currentTimeMillis();
                long quakeTimeMs = 1000L * quake.time;
                long diffMs = now - quakeTimeMs;

                if( diffMs>maxAgeSecs*1000 )
                    return;

                // Quakes from a special source count as unconfirmed, and they are skipped unless
                // notifyUnconfQuakes is on (off by default).
                boolean isUnconfirmed = quake.isSpecialSource();
                boolean allowUnconfirmed = MyApplication.getBoolPrefWithDefault("notifyUnconfQuakes", false);

                // User isn't interested
                if( isUnconfirmed && !allowUnconfirmed )
                    return;

                boolean isMiles = MyApplication.getBoolPref("unitsMiles");

                boolean alertInRange = false;
                boolean alertFelt = false;
                boolean alertGeneral = false;
                boolean showDistance = false;
                double distance;
                String distStr = "";
                // A felt quake, with estimated intensity above 1.0, alerts with no distance check,
                // and the location, worldwide and local rules are not evaluated.
                if( MyApplication.getBoolPref("notifyFeltQuakes") && quake.intensity>1.0 )
                    alertFelt = true;

                else {

                    // Check if saved locations are in range
                    Location2[] locs = LocationCache.loadLocations(MyApplication.getInstance());
                    // The first saved location that has alerts on and is in range wins, and its
                    // name goes in the subtitle.
                    for (Location2 loc : locs) {
                        if (!loc.alertOn)
                            continue;

                        // Respect min magnitude limits
                        double locMinMag = Math.max(QuakeConfig.getMinMagnitude(), loc.minMag);
                        // A location's threshold can only raise the global one: with a global
                        // minimum of 2.5 and a location minimum of 4, an M3.8 is ignored for that
                        // location. Unconfirmed quakes skip this test.
                        if (locMinMag <= quake.mag || isUnconfirmed) {
                            // The distance is treated as kilometres and divided by 1.609344 in
                            // miles mode, so it matches the unit of the limit below.
                            distance = AppUtils.calculateDistance(loc.lat, loc.lon, quake.lat, quake.lon);
                            if( isMiles )
                                distance /= 1.609344; // to mi

                            // Each location's radius is capped at 2000 in miles mode or 3000
                            // otherwise. For example, a location set to 5000 km alerts only within
                            // 3000 km.
                            double maxDistance = isMiles ? Math.min(loc.getMaxDist(), 2000) : Math.min(loc.getMaxDist(), 3000);

                            if (distance < maxDistance) {
                                distStr = (Math.round(distance)) + " " + AppUtils.getDistanceUnit() + " from " + loc.name;
                                alertInRange = true;
                                showDistance = true;
                                break;
                            }
                        }
                    }

                    if( !alertInRange ) {

                        // Worldwide rule: confirmed quakes need at least notifyMinMagWorld, while
                        // unconfirmed quakes instead need at least minReportsUnconfirmed reports,
                        // whatever their magnitude.
                        if( MyApplication.getBoolPref("notifyEarthquakes") ) {
                            double minMag = MyApplication.getDoublePref("notifyMinMagWorld");
                            if ( quake.mag >= minMag && !isUnconfirmed
                                    || isUnconfirmed && quake.reports >= MyApplication.minReportsUnconfirmed) {
                                distStr = "";
                                alertGeneral = true;
                            }
                        }

                        // The local rule is tried only when the worldwide rule did not match.
                        if( !alertGeneral && MyApplication.getBoolPref("notifyEarthquakesLocal") ) {
                            double minMag = MyApplication.getDoublePref("notifyMinMagLoc");

                            if( quake.mag >= minMag || isUnconfirmed ) {
                                // This return ends processing for the whole quake, not just the
                                // local rule.
                                if( quake.rank<=0 ) // Not able to determine distance to nearest city
                                    return;

                                // Choose from options
                                double maxDist = MyApplication.getIntPref("notifyMaxDist");
                                if (maxDist > 0) {
                                    if (quake.rank <= maxDist) {
                                        alertGeneral = true;
                                        showDistance = true;
                                        distStr = isMiles ? Double.toString(Math.round(quake.rank / 1.609344)) + " mi"
                                                : Double.toString(Math.round(quake.rank)) + " km";
                                    }
                                }
                            }
                        }
                    }
                }

                if( alertInRange || alertFelt || alertGeneral ) {
                    long nowMs = System.currentTimeMillis();
                    // Seconds, rounded, to match the units of quake.time and the alert log.
                    long currentTimeSecs = Math.round(nowMs * .001);

                    // If we have notified this quake before, only notify again if the magnitude changed by at least 0.3
                    QuakeAlertLog.Entry alertLog = null;

                    double lastNotifiedMag = 0;
                    long lastNotifiedTime = 0;
                    int lastNotifiedSource = 0;

                    // An existing log entry supplies the last alerted magnitude, time and source.
                    // Without an entry, isBlocked can still suppress the quake.
                    alertLog = QuakeAlertLog.getEntry(quake.uid, currentTimeSecs, 0);
                    if( alertLog!=null ) {
                        lastNotifiedMag = alertLog.mag;
                        lastNotifiedTime = alertLog.time;
                        lastNotifiedSource = alertLog.sourceId;
                    } else if( QuakeAlertLog.isBlocked(quake, currentTimeSecs))
                        return;

                    // Quake moved from source 57 to another source
                    boolean isUpgraded = lastNotifiedSource == 57 && quake.sourceId > 0 && quake.sourceId != 57;

                    double deltaMag = 0;

                    // A repeat alert needs notifyMagUpdates on and a change of at least 0.3. For
                    // example, with a last alert at M4.5, M4.7 returns here but M4.8 alerts again.
                    // An upgrade skips this check and keeps deltaMag at 0.
                    if ( lastNotifiedTime > 0 && !isUpgraded) {
                        deltaMag = quake.mag - lastNotifiedMag;
                        boolean magStable = Math.abs(deltaMag) < 0.3;
                        if (magStable || !MyApplication.getBoolPref("notifyMagUpdates"))
                            return;
                    }

                    String distInfo = "";
                    String title;

                    CharSequence relativeTimeSpan = DateUtils.getRelativeTimeSpanString(quakeTimeMs, nowMs, 0);
                    // The "Unconfirmed: " prefix is removed because the title already marks
                    // unconfirmed quakes.
                    String locationName = quake.shortLocation
                            .replace("Unconfirmed: ", "");
                    String magUnit = MyApplication.getInstance().getString(R.string.mag);
                    // Only repeat alerts have a nonzero deltaMag, and since they need a change of
                    // at least 0.3 they always take one of the two changed-magnitude titles. First
                    // alerts and upgrades use the plain title, which for unconfirmed quakes comes
                    // from Quake.getTitle.
                    if( deltaMag > 0.15 ) {
                        title = MyApplication.getInstance().getString(R.string.d_739);
                        title += ": Mag " + quake.mag + " " + magUnit;
                    } else if( deltaMag < -0.15 ) {
                        title = MyApplication.getInstance().getString(R.string.d_592);
                        title += ": Mag " + quake.mag + " " + magUnit;
                    } else {
                        title = isUnconfirmed ? Quake.getTitle(MyApplication.getInstance(), quake, false)
                                              : "M" + quake.mag + " " + magUnit;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" ").append(locationName);

                    String simpleDate = "";
                    int timeFormatSetting = MyApplication.getIntPref("showTimeOfQuakesInListAs");

                    // The two matching time-format settings show the quake time in the device
                    // zone; any other setting shows it in UTC.
                    if( timeFormatSetting == QuakeConfig.selectedIndex || timeFormatSetting == QuakeConfig.modeDouble ) {
                        simpleDate = AppUtils.formatDate(quake.time, "HH:mm z");
                    } else {
                        simpleDate = AppUtils.formatTimestamp(quake.time, "HH:mm z", "UTC", false);
                    }

                    distInfo += (simpleDate + " - " + relativeTimeSpan);
                    if (showDistance) {
                        // Check for EN (!)
                        String language = Locale.getDefault().getLanguage();

                        // English appends the literal word "away"; other languages append the
                        // d_113 string instead.
                        if( language.equals("en") )
                            distInfo += " - " + distStr + " away";
                        else
                            distInfo += " - " + distStr + " "+MyApplication.getInstance().getString(R.string.d_113);
                    }

                    showQuakeNotification( sb.toString(), distInfo, quake);
                    // The log is written after showing, with the current time and source, so the
                    // next update compares against this magnitude.
                    QuakeAlertLog.record(quake, currentTimeSecs, quake.sourceId);
                } // alert in range

            } // Mag is high enough
        }

    }

    public static void showQuakeNotification( String title, String subtitle, Quake quake) {
        // The quake uid is the notification id, so a later alert for the same quake replaces this
        // one. Time goes from seconds to milliseconds, and the magnitude is floored, so an M4.9
        // uses the M4 channel.
        showNotification(title, subtitle, 0, quake.uid, 1000L * quake.time, (int) Math.floor(quake.mag), true, false, null, null, null, quake);
    }

    public static void showTsunamiNotification(Context ctx, String title, String subtitle, int serviceUidTarget, long timestampSeconds, int alertLevel, String intent) {
        // ctx is not passed on, since showNotification uses the application instance. A null
        // intent becomes an empty string, which showNotification treats as no override.
        showNotification(title, subtitle, 9, serviceUidTarget, 1000L * timestampSeconds, alertLevel, true, false, intent != null ? intent : "", null, null, null);
    }

    /**
     * Entry point for push payloads from either transport, chosen by the type key. "eq" payloads
     * carry newline-separated quake records in quakeData, "volcanoNews" payloads carry
     * encodedData, and any other type is ignored. Exceptions are caught and logged here rather
     * than thrown to the push service.
     */
    public static void onMessageReceived(Map data) {
        try {
            boolean showNotifications = MyApplication.getBoolPref("showNotifications");

            String msgType = "";
            String transport = ""; // fcm | pushy

            if (data != null) {
                Object t = data.get("type");
                msgType = t != null ? String.valueOf(t) : "";

                Object tr = data.get("transport");
                transport = tr != null ? String.valueOf(tr) : "";
            }

            // With null data, msgType stays empty, so neither branch below reads the map.
            boolean isEQ = msgType.equals("eq");
            boolean isVolcanoNews = msgType.equals("volcanoNews");

            if (isEQ) {
                Object quakeDataObj = data.get("quakeData");
                // A quakeData value that is not a String is treated as empty, and nothing is
                // processed.
                String quakeData = (quakeDataObj instanceof String) ? (String) quakeDataObj : "";

                if (!quakeData.isEmpty()) {
                    double lat = MyApplication.getDoublePref("lastLat");
                    double lon = MyApplication.getDoublePref("lastLon");
                    int maxAge = QuakeCache.maxAge();

                    // now is in seconds, matching quake.time and QuakeCache.maxAge.
                    long now = Math.round(System.currentTimeMillis() / 1000d);

                    // The stored volcanoes, for the nearest one of each notified quake (as EqIngestWorker does).
                    double[][] volcanoes = {};
                    // Volcano positions are loaded once per message, not per record. On a database
                    // error the array stays empty, so quakes still go through, just without a
                    // nearest volcano.
                    DbManager.initialize();
                    SQLiteDatabase db = DbManager.getInstance().openDatabase("N");
                    if (db != null) {
                        try {
                            volcanoes = Quake.loadVolcanoPositions(db);
                        } catch (SQLiteException e) {
                            Log.e("MyNotifications", "DB error", e);
                        } finally {
                            DbManager.getInstance().releaseDatabase("N");
                        }
                    }

                    String[] parts = quakeData.split("\n");
                    StringBuilder recordsBuffer = new StringBuilder();
                    String separator = "";

                    // Each line is checked against SeenMessages separately, so a record delivered
                    // over both FCM and Pushy is handled once. It is marked seen and queued for
                    // ingest before parsing, so even an unparsable record reaches EqIngestWorker
                    // and is not tried again.
                    for (String record : parts) {
                        if (SeenMessages.contains(record)) continue;

                        SeenMessages.add(record);
                        recordsBuffer.append(separator).append(record);
                        separator = "\n";

                        Quake quake = RecordParser.parseRecord(record, false, 0, 0, 0, true, lat, lon);
                        if (quake == null) continue;

                        // Counts which transport delivered each M3.5+ quake, but only while Pushy
                        // is enabled; a transport other than "pushy" counts as FCM.
                        if (quake.mag >= 3.5 && MyApplication.isPushyEnabled()) {
                            if (transport.equals("pushy")) pushyFasterCount++;
                            else fcmFasterCount++;

                            MyApplication.putIntPref("pushyFaster", pushyFasterCount);
                            MyApplication.putIntPref("fcmFaster", fcmFasterCount);
                        }

                        // M4+ top-level quakes are written to the diagnostic log with their raw
                        // record, whether or not they lead to a notification.
                        if (quake.mag >= 4 && quake.parentId == 0)
                            DiagnosticReport.appendLog(1, "N: check " + quake.uid + " " + quake.mag + " " + quake.loc + " dist " + Math.round(quake.rank) + " est int " + quake.intensity + "\n" + record);
                        // Only records younger than the cache age reach notifyQuake, and only when
                        // notifications are on. Deleted and child quakes skip the volcano lookup.
                        if (showNotifications && quake.time > now - maxAge) {
                            if (!quake.deleted && quake.parentId == 0)
                                Quake.setNearestVolcano(quake, volcanoes);
                            notifyQuake(quake);
                        }
                    }

                    String recordData = recordsBuffer.toString();
                    // Records already seen produce an empty buffer, and then no ingest work is
                    // queued.
                    if (!recordData.isEmpty()) {
                        enqueueIngest(MyApplication.getInstance(), recordData);
                    }
                }
                return;
            }

            if (!isVolcanoNews) return;
            if (!MyApplication.hasVolcanoes()) return;

            // User chose not to receive volcano news
            if (MyApplication.getIntPref("notifyVolcanoType") == 1) showNotifications = false;

            // The value is converted with toString, so non-String types are accepted as well.
            String volcanoNewsData = data.containsKey("encodedData") ? data.get("encodedData").toString() : "";
            // Deduplication covers the whole encoded payload, so the same news delivered twice is
            // handled once.
            if (!volcanoNewsData.isEmpty() && !SeenMessages.contains(volcanoNewsData)) {
                SeenMessages.add(volcanoNewsData);

                DbManager.initialize();
                // DbManager opens the database read-write only (getWritableDatabase), so no mode switch is needed here.
                SQLiteDatabase newsDb = null;
                try {
                    newsDb = DbManager.getInstance().openDatabase("N");

                    // Decode the news payload
                    BaseBundle keyval = Volcano.parseNotification(volcanoNewsData);

                    // Missing keys fall back to 0 or an empty title, and a 0 uid then fails the
                    // check below.
                    int newsUid = keyval.getInt("newsId", 0);
                    int volcanoUid = keyval.getInt("volcanoId", 0);
                    String title2 = keyval.getString("title", "");

                    Volcano volcano = Volcano.loadVolcano(volcanoUid);
                    EruptionReport report = EruptionReport.loadNews(newsUid);

                    // notify ends up true only when all of these hold: both records load,
                    // volcanoUid is nonzero, the newsId differs from the last notified one
                    // (non-positive ids always pass), the title is non-empty, the loaded volcano
                    // has a nonzero uid, showNotifications is still on, and either
                    // notifyVolcanoType is not 2 or the volcano is flagged for notification.
                    boolean notify = false;

                    // Skip messages that were already received
                    if( volcano != null && report != null
                            && ( newsUid <= 0 || newsUid != MyApplication.getIntPref("lastNewsUidFromMessage") )
                            && volcanoUid!=0 ) {

                        if (title2.isEmpty())
                            showNotifications = false;

                        if (volcano.uid == 0)
                            DiagnosticReport.appendLog(1, "prc notif: V uid 0 " + volcanoUid);
                        else if (MyApplication.getIntPref("notifyVolcanoType") != 2 || volcano.notify)
                            notify = showNotifications;
                    }

                    if (notify) {
                        String text = keyval.getString("desc", "");
                        // For type 1 the timestamp and mag arguments are not read. newsUid becomes
                        // the notification id, or the clock when it is 0; it is saved afterwards
                        // so the same news is not notified again.
                        showNotification(title2, text, 1, newsUid, 0L, 0, true, false, "", volcano, report, null);
                        MyApplication.putIntPref("lastNewsUidFromMessage", newsUid);
                    }

                } catch( SQLiteException e ) {
                    Log.e( "MyNotifications", "DB error", e );
                } catch( Throwable t ) {
                    // Catch-all for unexpected errors
                    Log.e( "MyNotifications", "Unexpected error", t );
                } finally {
                    // The database is released only if openDatabase returned, so a throw while
                    // opening does not release a handle that was never taken.
                    if (newsDb != null) DbManager.getInstance().releaseDatabase("N");
                }
            }

        } catch (Exception e) {
            Log.e("NOTIFICATIONS", e.toString(), e);
        }
    }

    public static void parseTsunamiPush(String message, Context ctx) {

        try {

            // The whole raw message is the deduplication key, and it is marked seen before
            // parsing, so a malformed payload is not tried again either.
            if (SeenMessages.contains(message))
                return;

            SeenMessages.add(message);

            JSONArray alertsA = new JSONArray(message);
            if (alertsA.length() == 0)
                return;

            // Only the first alert in the array is used; any others are ignored.
            JSONObject json = alertsA.getJSONObject(0);

            int serviceUidTarget = json.optInt("uid", 0);
            int alertLevel = json.optInt("alertLevel", 0);
            // Alerts without a positive uid or level are dropped before anything is stored.
            if (serviceUidTarget <= 0 || alertLevel <= 0) return;

            String title = json.optString("title", "");
            String body = json.optString("summary", "");
            String affected = json.optString("affected_area", "");

            long nowSeconds = (long) Math.floor(System.currentTimeMillis() * 0.001);
            // pubDate defaults to now, and expiry defaults to two hours after pubDate.
            long arriveTime = json.optLong("pubDate", nowSeconds);
            long expiry = json.optLong("expiry", arriveTime + 60 * 120);

            String currentLang = LanguageCodes.currentLanguage();
            JSONObject translations = json.optJSONObject("translations");

            // Default to English fallback if translation is missing
            if (!TextUtils.isEmpty(currentLang) && !currentLang.equals("en") && translations != null && translations.has(currentLang)) {
                JSONObject tr = translations.optJSONObject(currentLang);
                if (tr != null) {
                    String trTitle = tr.optString("brief_title", null);
                    String trBody = tr.optString("short_summary", null);
                    String trAffected = tr.optString("affected_area", null);

                    if (trTitle != null && !trTitle.isEmpty()) title = trTitle;
                    if (trBody != null && !trBody.isEmpty()) body = trBody;
                    if (trAffected != null && !trAffected.isEmpty()) affected = trAffected;
                }
            }

            double MAX_ALERT_AGE = 60 * 60 * 24; // One day
            // An alert counts as expired only when its expiry lies more than a day in the past.
            // For example, an expiry 90000 seconds ago is expired, but one 80000 seconds ago is
            // not.
            boolean isExpired = expiry < nowSeconds - MAX_ALERT_AGE;

            try {
                // Valid alerts are stored in the feed even when expired or when tsunami
                // notifications are off. A storage failure is logged and does not stop the
                // notification.
                FeedItem.upsert(json);
            } catch (Throwable t) {
                DiagnosticReport.log("Fail upsert ts JSON fr data push " + t);
            }

            if (isExpired) return;
            if (!MyApplication.getBoolPref("notifyTsunamis")) return;
            // The minimum level defaults to 2, so level 1 alerts are stored but not shown unless
            // the user lowers it.
            if (alertLevel < MyApplication.getIntPrefWithDefault("notifyTsunamisMinLevel", 2)) return;

            // An empty title falls back to the generic tsunami warning string, and an empty
            // summary falls back to the affected area.
            showTsunamiNotification(ctx, title != null && !title.isEmpty() ? title : ctx.getString(R.string.tsunamiEarthquakeWarning), body != null && !body.isEmpty() ? body : affected, serviceUidTarget, arriveTime, alertLevel, "");

        } catch (JSONException e) {
            // JSON errors are logged only; the message is already marked seen, so it will not be
            // parsed again.
            DiagnosticReport.log("err rd ts json " + e);
        }
    }
}
