/*
 * Defines and maintains the app's SQLite schema in the file voldis.db at schema version 4, for
 * earthquakes and their archive, volcanoes, news, saved locations, quake reports, media, faults
 * and plate boundaries, articles and tsunami alerts. onCreate calls one creation method per table
 * group and then tidies a few preferences; if anything in that block throws, it flags the database
 * state and asks DbManager to repair it. onUpgrade backs up locations, own_reports and media
 * through DbManager, drops and recreates every table through rebuildAllTables, then restores those
 * three tables. resetEarthquakeTables rebuilds only the earthquake tables. Every CREATE statement
 * uses IF NOT EXISTS, so running a creation method again leaves existing tables and indexes as
 * they are.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.helpers.DiagnosticReport;
import com.garmetec.garmetec.MyApplication;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper compares this version with the one stored in the file: it calls
        // onCreate for a new file and onUpgrade when the stored version is lower. Raising the
        // number therefore wipes all tables except the three that onUpgrade restores.
        super(context, "voldis.db", null, 4);
    }

    /**
     * Media rows are looked up by parentid, which is why that column alone gets an index.
     */
    private void createMediaTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS media (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +   // id of db record
                "parentid INTEGER," +
                "uristring TEXT," +
                "parentid_ext INTEGER," +
                "type INTEGER," +
                "category INTEGER," +
                "parenttable TEXT," +
                "caption TEXT," +
                "uid INTEGER," +
                "ext_fileuri TEXT," +
                "accesscode TEXT," +
                "deleted INTEGER," +
                "crdate INTEGER," +
                "status INTEGER," +
                "license INTEGER," +
                "email TEXT" +
                ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_media_parentid ON media (parentid);");
    }

    private void createArticlesTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS articles (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +   // id of db record
                "uid INTEGER," +
                "category INTEGER," +
                "deleted INTEGER," +
                "time INTEGER," +
                "mod INTEGER," +
                "parentid INTEGER," +
                "parenttable TEXT," +
                "title TEXT," +
                "description TEXT," +
                "img TEXT," +
                "imgcaption TEXT," +
                "lang INTEGER," +
                "loc TEXT," +
                "shortlocation TEXT," +
                "url TEXT," +
                "sourceid INTEGER," +
                "src TEXT," +
                "foreignid TEXT" +
                ");");
        // Dropping the two single-column indexes first removes them from databases that still have
        // them. DROP INDEX IF EXISTS does nothing when they are absent. The composite (category,
        // time DESC) index still serves lookups on category alone, because category is its leading
        // column.
        db.execSQL("DROP INDEX IF EXISTS idx_articles_time;");
        db.execSQL("DROP INDEX IF EXISTS idx_articles_category;");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_articles_sourceid ON articles (sourceid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_articles_deleted ON articles (deleted);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_articles_lang_cat_time ON articles (lang,category,time DESC);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_articles_cat_time ON articles (category,time DESC);");
    }

    /**
     * Drops every table that onCreate creates, plus eqreports, which no method here recreates, and
     * then runs onCreate on the empty schema. All rows in the dropped tables are lost. Only
     * onUpgrade keeps any data, by restoring its backups after this returns. quakesnotified is not
     * in this list; only resetEarthquakeTables drops it.
     */
    private void rebuildAllTables(SQLiteDatabase db) {
        DiagnosticReport.log("DB: full rebuild");
        db.execSQL("DROP TABLE IF EXISTS earthquakes;");
        db.execSQL("DROP TABLE IF EXISTS earthquakes_archive;");
        db.execSQL("DROP TABLE IF EXISTS quake_reports;");
        db.execSQL("DROP TABLE IF EXISTS eqreports;");
        db.execSQL("DROP TABLE IF EXISTS own_reports;");
        db.execSQL("DROP TABLE IF EXISTS volcanoes;");
        // Cleared right after the volcano table is dropped, so code that checks this flag sees the
        // volcano data as not loaded.
        MyApplication.putBooleanPref("volcanoFileLoaded",false);
        db.execSQL("DROP TABLE IF EXISTS news;");
        db.execSQL("DROP TABLE IF EXISTS locations;");
        db.execSQL("DROP TABLE IF EXISTS faults;");
        db.execSQL("DROP TABLE IF EXISTS pboundaries;");
        db.execSQL("DROP TABLE IF EXISTS media;");
        db.execSQL("DROP TABLE IF EXISTS articles;");
        db.execSQL("DROP TABLE IF EXISTS tsunami_alerts;");

        // onCreate catches its own exceptions and starts a repair, so a failure while recreating
        // tables does not propagate back to onUpgrade.
        onCreate(db);
    }

    /**
     * Creates quake_reports and own_reports, each indexed on quakeid, uid and deleted so both can
     * be filtered by quake, by user and by deletion state.
     */
    private void createReportTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS quake_reports (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +   // id of db record
                "uid INTEGER," +
                "deleted INTEGER," +
                "time INTEGER," +
                "quakeid INTEGER," +
                "lat DOUBLE," +
                "lon DOUBLE," +
                "mag DOUBLE," +
                "intensity INTEGER," +
                "loc TEXT," +
                "lang INTEGER," +
                "description TEXT" +
                ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eqrep_quakeid ON quake_reports (quakeid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eqrep_uid ON quake_reports (uid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eqrep_deleted ON quake_reports (deleted);");

        db.execSQL("CREATE TABLE IF NOT EXISTS own_reports (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +   // id of db record
                "uid INTEGER," +
                "deleted INTEGER," +
                "crdate INTEGER," +
                "checked INTEGER," +
                "status INTEGER," +
                "is_confirmed INTEGER," +
                "accesscode TEXT," +
                "time INTEGER," +
                "quakeid INTEGER," +
                "lat DOUBLE," +
                "lon DOUBLE," +
                "mag DOUBLE," +
                "intensity INTEGER," +
                "duration INTEGER," +
                "motion INTEGER," +
                "loc TEXT," +
                "lang INTEGER," +
                "description TEXT" +
                ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ownreports_quakeid ON own_reports (quakeid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ownreports_uid ON own_reports (uid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ownreports_deleted ON own_reports (deleted);");
    }

    /**
     * earthquakes and earthquakes_archive have the same column names, but alerts, tsunami, time
     * and mod appear in a different order in each. Copying rows between them by position (for
     * example INSERT … SELECT *) would put values in the wrong columns, so any copy must name its
     * columns.
     */
    private void createEarthquakeTables(SQLiteDatabase db) {

        // earthquakes table
        db.execSQL("CREATE TABLE IF NOT EXISTS earthquakes (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +   // id of db record
                "uid INTEGER," +
                "parentid INTEGER," +
                "deleted INTEGER," +
                "status INTEGER," +
                "type INTEGER," +
                "felt_it INTEGER," +
                "time INTEGER," +
                "mod INTEGER," +
                "alerts INTEGER," +
                "tsunami INTEGER," +
                "mag DOUBLE," +
                "lat DOUBLE," +
                "lon DOUBLE," +
                "coslat DOUBLE," +
                "sinlat DOUBLE," +
                "coslon DOUBLE," +
                "sinlon DOUBLE," +
                "d DOUBLE," +
                "intensity DOUBLE," +
                "loc TEXT," +
                "shortlocation TEXT," +
                "magtype TEXT," +
                "img TEXT," +
                "url TEXT," +
                "sourceid INTEGER," +
                "src TEXT," +
                "foreignid TEXT," +
                "srclink TEXT," +
                "volcano INTEGER," +
                "volcanodist DOUBLE," +
                "reports INTEGER," +
                "onwater INTEGER," +
                "country TEXT," +
                "continent INTEGER," +
                "state INTEGER," +
                "subregion TEXT" +
                ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eq_reports ON earthquakes (reports);");
        // Partial index covering only rows with deleted = -1, which keeps it small when most rows
        // have other values.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eq_deleted_neg1 ON earthquakes (deleted) WHERE deleted=-1;");
        // The unique uid index makes a second insert with the same uid fail unless a conflict
        // clause replaces or ignores it. This keeps one row per uid.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_eq_uid ON earthquakes (uid);");
        // Partial indexes over top-level, not-deleted rows. SQLite uses them only when a query's
        // WHERE clause implies parentid=0 AND deleted<1, so queries that want them must repeat
        // these terms.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eq_time ON earthquakes (time DESC) WHERE parentid=0 AND deleted<1;");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eq_live_mag_time ON earthquakes (mag DESC, time DESC) WHERE parentid=0 AND deleted<1;");
        // Child rows (parentid > 0) that are not deleted get their own partial index, for fetching
        // a parent's children.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eq_parentid ON earthquakes (parentid) WHERE parentid>0 AND deleted<1;");

        // earthquakes_archive table
        db.execSQL("CREATE TABLE IF NOT EXISTS earthquakes_archive (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +   // id of db record
                "uid INTEGER," +
                "parentid INTEGER," +
                "deleted INTEGER," +
                "status INTEGER," +
                "type INTEGER," +
                "felt_it INTEGER," +
                "alerts INTEGER," +
                "tsunami INTEGER," +
                "time INTEGER," +
                "mod INTEGER," +
                "mag DOUBLE," +
                "lat DOUBLE," +
                "lon DOUBLE," +
                "coslat DOUBLE," +
                "sinlat DOUBLE," +
                "coslon DOUBLE," +
                "sinlon DOUBLE," +
                "d DOUBLE," +
                "intensity DOUBLE," +
                "loc TEXT," +
                "shortlocation TEXT," +
                "magtype TEXT," +
                "img TEXT," +
                "url TEXT," +
                "sourceid INTEGER," +
                "src TEXT," +
                "foreignid TEXT," +
                "srclink TEXT," +
                "volcano INTEGER," +
                "volcanodist DOUBLE," +
                "reports INTEGER," +
                "onwater INTEGER," +
                "country TEXT," +
                "continent INTEGER," +
                "state INTEGER," +
                "subregion TEXT" +
                ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eqa_reports ON earthquakes_archive (reports);");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_eqa_uid ON earthquakes_archive (uid);");
        // Unlike the live table, the archive's partial indexes filter only on parentid and have no
        // deleted condition. The two orderings, magnitude first and time first, serve the two sort
        // orders.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eqa_mag_time ON earthquakes_archive (mag DESC, time DESC) WHERE parentid=0;");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eqa_time_mag ON earthquakes_archive (time DESC, mag DESC) WHERE parentid=0;");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eqa_child_parentid ON earthquakes_archive (parentid) WHERE parentid>0;");
    }

    /**
     * Creates faults and pboundaries, each keyed by a unique uid. Both have an index on
     * (centerlat, centerlon) for lookups by center position, plus indexes on length and type.
     */
    public void createFaultTables(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS faults (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +   // id of db record
                "uid INTEGER," +
                "tstamp LONG," +
                "category INTEGER," +
                "type INTEGER," +
                "catalog_id INTEGER," +
                "name TEXT," +
                "description TEXT," +
                "faultsystem TEXT," +
                "length INTEGER," +
                "dip FLOAT," +
                "dip_dir TEXT," +
                "slip_rate FLOAT," +
                "strike_slip_rate FLOAT," +
                "shortening_rate FLOAT," +
                "vert_sep_rate FLOAT," +
                "centerlat INTEGER," +
                "centerlon INTEGER," +
                "upper_seismic_depth FLOAT," +
                "lower_seismic_depth FLOAT," +
                "linestring TEXT" +
                ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_faults_center ON faults (centerlat,centerlon);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_faults_length ON faults (length);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_faults_type ON faults (type);");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_faults_uid ON faults (uid);");

        db.execSQL("CREATE TABLE IF NOT EXISTS pboundaries (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +   // id of db record
                "uid INTEGER," +
                "tstamp LONG," +
                "category INTEGER," +
                "type INTEGER," +
                "name TEXT," +
                "description TEXT," +
                "length INTEGER," +
                "azimuth FLOAT," +
                "rel_velocity FLOAT," +
                "rel_velocity_azimuth FLOAT," +
                "strike_slip_rate FLOAT," +
                "spreading_rate FLOAT," +
                "centerlat INTEGER," +
                "centerlon INTEGER," +
                "linestring TEXT" +
                ");");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_pb_uid ON pboundaries (uid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pb_center ON pboundaries (centerlat,centerlon);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pb_length ON pboundaries (length);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pb_type ON pboundaries (type);");
    }

    /**
     * Saved locations have no uid column and no index, so rows are identified only by _id. This
     * table is one of the three carried across schema upgrades.
     */
    public void createLocationsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS locations (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +   // id of db record
                "name STRING," +
                "description STRING," +
                "lat DOUBLE," +
                "lon DOUBLE," +
                "comment STRING," +
                "media STRING," +
                "shown INTEGER," +
                "alerton INTEGER," +
                "minmag DOUBLE," +
                "minmaglist DOUBLE," +
                "maxdist DOUBLE," +
                "showinlist INTEGER," +
                "alerttype STRING" +
                ");");
    }

    /**
     * News rows are unique by uid and indexed on volcanoid, to find the news for one volcano.
     */
    public void createNewsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS news (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +   // id of db record
                "uid INTEGER," +
                "type INTEGER," +
                "time INTEGER," +
                "mod INTEGER," +
                "volcanoid INTEGER," +
                "title TEXT," +
                "description TEXT," +
                "img TEXT," +
                "imgcaption TEXT," +
                "lang INTEGER," +
                "url TEXT" +
                "" +
                ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_news_volcanoid ON news (volcanoid);");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_news_uid ON news (uid);");
    }

    /**
     * The (deleted, expiry) index supports an equality filter on deleted combined with a range on
     * expiry. (alert_level, pubdate) supports ordering by level and then publication date.
     */
    public void createTsunamiTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS tsunami_alerts (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "uid INTEGER," +
                "deleted INTEGER," +
                "tstamp INTEGER," +
                "type INTEGER," +
                "status INTEGER," +
                "alert_level INTEGER," +
                "msg_type INTEGER," +
                "quakeid INTEGER," +
                "volcanoid INTEGER," +
                "src STRING," +
                "ext_id STRING," +
                "title STRING," +
                "summary STRING," +
                "affected_area STRING," +
                "pubdate INTEGER," +
                "expiry INTEGER," +
                "url STRING," +
                "raw_message STRING" +
                ");");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_tsunami_uid ON tsunami_alerts (uid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tsunami_active ON tsunami_alerts (deleted, expiry);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tsunami_quake ON tsunami_alerts (quakeid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tsunami_volcano ON tsunami_alerts (volcanoid);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tsunami_sort ON tsunami_alerts (alert_level, pubdate);");
    }

    /**
     * Volcano rows are unique by uid and indexed on status.
     */
    public void createVolcanoesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS volcanoes (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +   // id of db record
                "uid INTEGER," +
                "tstamp LONG," +
                "notify INTEGER," +
                "name TEXT," +
                "volcanotype TEXT," +
                "mod INTEGER," +
                "status INTEGER," +
                "alt DOUBLE," +
                "lat DOUBLE," +
                "lon DOUBLE," +
                "description TEXT," +
                "img TEXT," +
                "imgcaption TEXT," +
                "country TEXT," +
                "eruptions TEXT," +
                "eruptionstyle TEXT," +
                "status_descriptive TEXT," +
                "url TEXT" +
                ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_v_status ON volcanoes (status);");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_v_uid ON volcanoes (uid);");
    }

    /**
     * Replaces only the earthquake data: it drops quakesnotified and both earthquake tables, then
     * recreates the two earthquake tables, which start empty. quakesnotified is not recreated
     * here. The report tables are left untouched. Report sync is then marked as not synced, so the
     * next sync does not assume the cleared quakes are present.
     */
    public void resetEarthquakeTables(SQLiteDatabase db){

        // Logs the stored dbStateCode before the tables are dropped.
        DiagnosticReport.log("DB: pt upd - cur st cd "+ MyApplication.getIntPref("dbStateCode"));

        db.execSQL("DROP TABLE IF EXISTS quakesnotified;");
        db.execSQL("DROP TABLE IF EXISTS earthquakes;");
        db.execSQL("DROP TABLE IF EXISTS earthquakes_archive;");

        createEarthquakeTables(db);

        ReportSync.setSynced(false);
    }

    /**
     * Tables are created first, then preferences are renamed or removed. This runs on a first
     * install and again on every rebuild through rebuildAllTables. The preference steps sit inside
     * the try, so a failure there also triggers the repair path.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        DiagnosticReport.log("DB: oncreate");

        try {
            createEarthquakeTables(db);
            createVolcanoesTable(db);
            createNewsTable(db);
            createLocationsTable(db);
            createReportTables(db);
            createMediaTable(db);
            createFaultTables(db);
            createArticlesTable(db);
            createTsunamiTable(db);

            MyApplication.renamePref("colorScheme", "useColorGradient");

            MyApplication.renamePref("vaac", "showVaac");

            MyApplication.removePref("ownLocations");

            // The sortByReportsUpdate flag is set only when sortByReports is already true;
            // otherwise it is left unchanged.
            if(MyApplication.getBoolPrefWithDefault("sortByReports",false)){
                MyApplication.putBooleanPref("sortByReportsUpdate", true);
            }
        } catch (Exception e) {
            // Any exception from table creation or preference work lands here. dbStateCode is set
            // to -1 before DbManager repair runs, and the error time is stored afterwards in
            // lastErrorCondTS.
            DiagnosticReport.log("Error during onCreate - trying to repair "+ e);
            MyApplication.putIntPref("dbStateCode",-1);
            DbManager.getInstance().repair();
            MyApplication.putLongPref("lastErrorCondTS", System.currentTimeMillis());
        }
    }


    /**
     * oldVersion and newVersion are only logged: every upgrade, whatever the versions, is a full
     * rebuild.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DiagnosticReport.log("Upgrading DB " + oldVersion + " → " + newVersion);

        // 1. Back up locations, own reports and media
        List locationsBackup = DbManager.backupTable(db, "locations");
        // The backups must be read before rebuildAllTables drops these tables. The List is raw, so
        // its element type is whatever DbManager.backupTable returns.
        List reportsBackup = DbManager.backupTable(db, "own_reports");
        List mediaBackup = DbManager.backupTable(db, "media");

        // 2. Rebuild everything with the new schema
        rebuildAllTables(db);

        // 3. Restore the backed up data
        DbManager.restoreTable(db, "locations", locationsBackup);
        // Restoring runs after the tables have been recreated with the new schema. Locations, own
        // reports and media therefore survive, while every other table starts empty.
        DbManager.restoreTable(db, "own_reports", reportsBackup);
        DbManager.restoreTable(db, "media", mediaBackup);

        // Called last, after the restore, so data state is reset only once the rebuilt database is
        // in place.
        MyApplication.resetDataState();
    }
}
