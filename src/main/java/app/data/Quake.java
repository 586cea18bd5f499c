/*
 * Models one earthquake record and moves it between feed text, the SQLite tables "earthquakes" and
 * "earthquakes_archive", and display strings. syncFeed is the main write path: it splits the feed
 * into lines, parses each with RecordParser, filters roots and attaches the nearest volcano, then
 * hands each record to saveQuake, which inserts, updates or deletes the row. refreshFeed wraps
 * syncFeed with a widget refresh and a summary message. Reads go the other way through queryOne
 * and readRow, which try the live table before the archive and derive the preliminary and notable
 * flags from row data and child counts.
 */
package app.data;

import app.activity.LocationHelper2;
import app.activity.Notifications;
import app.activity.QuakeConfig;
import app.data.SourceNames;
import app.helpers.DiagnosticReport;
import app.net.ProgressReceiver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.LocationActivity;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.aq_widget.AQWidgetProvider;

import java.util.Locale;

/**
 * A nonzero parentId ties a row to its parent's uid; saveQuake, setFeltIt and getSourcesText all
 * select children with "parentid=" plus the parent uid.
 */
public class Quake {
	public int reports;
	public int sourceId;
	public int continent;
	public int state;
	public int volcano;
	public int parentId;
	/**
	 * Cache used by countChildren: while childCountKnown is false, every countChildren call runs a
	 * count query instead of returning childCount.
	 */
	public int childCount = 0;
	public boolean childCountKnown = false;

	public int uid;
	public long time;
	public double distanceKm;
	public double lat;
	public double lon;
	public double mag;
	/**
	 * saveQuake compares this against the stored row's mod to decide whether an incoming record
	 * may overwrite it.
	 */
	public long mod;
	public String src;
	public double volcanoDist;
	public double rank = 0;
	public double intensity;
	public String magType;
	/**
	 * readRow never leaves shortLocation null, while toContentValues ignores it and stores a value
	 * recomputed from loc.
	 */
	public String loc; public String shortLocation = "";
	public String url;
	public String country;
	public String subregion;
	public boolean onWater = false;
	/**
	 * A nonzero value keeps a record out of saveQuake's delete and skip rules and out of
	 * syncFeed's bulk delete mark, which only touches felt_it=0 rows.
	 */
	public int feltIt = 0;

	public boolean archived = false;
	public boolean isPreliminary = false;
	public boolean isNotable = false;
    public boolean deleted = false;
	public int status, type;

	/**
	 * Grow by one per inserted root record, split by target table; nothing in this class resets
	 * them.
	 */
	public static int addedCount, addedArchiveCount;

	// returns the uid for inserted rows; otherwise 0 when skipped, -2 when unchanged, -3 when changed (or the uid if returnUid)
	public static int saveQuake(Quake q, String table, boolean forceUpdate, boolean returnUid) {
		// Unfelt records that are deleted, below magnitude 0.1, or children from source 57 remove
		// the stored row and its children instead of being saved. For example, mag 0.05 with
		// feltIt 0 deletes uid and parentid matches and returns 0, or the uid when returnUid is
		// set.
		if((q.deleted || (q.mag < 0.1) || (q.parentId > 0 && q.sourceId == 57)) && q.feltIt == 0) {
			DbManager.delete(table, "uid="+q.uid+" OR parentid="+q.uid);
			return returnUid ? q.uid : 0;
		}
		Cursor cursor = null;
		// Archive saves without forceUpdate skip this lookup, so they always reach the insert path
		// below.
		if ("earthquakes".equals(table) || forceUpdate)
			cursor = DbManager.safeSelect("mod,deleted,mag,felt_it", table, "uid=" + q.uid, "", 1, 0, true);
		
		if (cursor != null) {
			long mod = cursor.getLong(cursor.getColumnIndexOrThrow("mod"));
			boolean deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) > 0;
			double mag = cursor.getDouble(cursor.getColumnIndexOrThrow("mag"));
			int prevFeltIt = cursor.getInt(cursor.getColumnIndexOrThrow("felt_it"));
			DbManager.closeCursor(cursor);
			// A newer stored row wins over an older incoming unfelt record, and nothing is
			// written.
			if (mod > q.mod && q.feltIt == 0 && !deleted)
				return returnUid ? q.uid : 0;
			ContentValues v = toContentValues(q);
			// The update writes deleted 0, clearing the -1 mark syncFeed sets before a full pass,
			// so rows present in the feed survive the cleanup delete.
			v.put("deleted", 0);
			// An incoming feltIt of 0 would otherwise overwrite a stored user report.
			if (q.feltIt == 0) { // keep the stored user choice
				v.put("felt_it", prevFeltIt);
			}
			DbManager.update(table, "uid="+q.uid, v);
			// The update counts as a change when the incoming mod is newer or the magnitude moves
			// by more than 0.09. Example: stored 4.5, incoming 4.6 gives about 0.1 and returns -3;
			// stored 4.5, incoming 4.55 with equal mod returns -2.
			if (mod < q.mod || (Math.abs(mag - q.mag) > .09)) {
				return returnUid ? q.uid : -3;
			} else
				return returnUid ? q.uid : -2;
		}
		ContentValues v = toContentValues(q);
		v.put("deleted", 0);
		DbManager.insert(table, v);
		
		// Child inserts are neither counted nor reported to the listener, whose shouldContinue
		// result is ignored here.
		if (q.parentId == 0) {
			if (!"earthquakes_archive".equals(table))
				addedCount++;
			else
				addedArchiveCount++;
			if (DbManager.getInstance().listener != null) {
				DbManager.getInstance().listener.shouldContinue(0, 0);
			}
		}
		// Inserts return q.uid whatever returnUid says, so syncFeed counts any positive result as
		// added.
		return q.uid;
	}

	public enum ChangeKind {
		NONE,
		MINOR,
		SIGNIFICANT,
		MERGED,
		REMOVED
	}

	/**
	 * Checks run in a fixed order and the first match wins, so earlier fields mask later ones.
	 * Example: same country, magnitude 4.0 to 4.15 (0.15) returns MINOR even if the epicentre
	 * moved 20 km, because the magnitude tests come before the distance tests. Time thresholds are
	 * in the units of the time field, which the recency checks treat as seconds.
	 */
	public static ChangeKind compareQuakes(Quake old, Quake q2) {
		// A missing old record reports no change; a missing, uid-0 or deleted new record reports
		// REMOVED.
		if (old == null) return ChangeKind.NONE;
		
		if (q2 == null || q2.uid == 0 || q2.deleted) {
			return ChangeKind.REMOVED;
		} else if (q2.parentId != 0 && q2.parentId != old.parentId) {
			return ChangeKind.MERGED;
		} else if (!AppUtils.equalsNullSafe(old.country, q2.country)) {
			return ChangeKind.SIGNIFICANT;
		} else if (Math.abs(q2.mag - old.mag) >= 0.2) {
			return ChangeKind.SIGNIFICANT;
		} else if (Math.abs(q2.mag - old.mag) >= 0.1) {
			return ChangeKind.MINOR;
		} else if (AppUtils.calculateDistance(old.lat, old.lon, q2.lat, q2.lon) >= 15) {
			return ChangeKind.SIGNIFICANT;
		} else if (AppUtils.calculateDistance(old.lat, old.lon, q2.lat, q2.lon) >= 5) {
			return ChangeKind.MINOR;
		} else if (Math.abs(q2.time - old.time) >= 120) {
			return ChangeKind.SIGNIFICANT;
		} else if (Math.abs(q2.time - old.time) >= 60) {
			return ChangeKind.MINOR;
		} else if (q2.sourceId != old.sourceId && Math.abs(q2.mag - old.mag) >= .1) {
			return ChangeKind.SIGNIFICANT;
		} else if (Math.abs(q2.distanceKm - old.distanceKm) >= 50) {
			return ChangeKind.SIGNIFICANT;
		} else if (Math.abs(q2.distanceKm - old.distanceKm) >= 1) {
			return ChangeKind.MINOR;
		} else if (Math.abs(q2.reports - old.reports) >= 5) {
			return ChangeKind.MINOR;
		} else if (!AppUtils.equalsNullSafe(old.magType, q2.magType)) {
			return ChangeKind.MINOR;
		} else {
			return ChangeKind.NONE;
		}
	}
	
	/**
	 * With ignoreKnown, a record already stored in either table is returned as stored and the
	 * parsed values are dropped. Otherwise only seven fields are copied; every other field keeps
	 * its default.
	 */
	public static Quake fromParsed(ParsedQuake p, boolean ignoreKnown) {
		if (p == null) return null;
		if (ignoreKnown) {
			Quake qq = getByUid(p.uid);
			if (qq != null)
				return qq;
		}
		Quake q1 = new Quake();
		q1.archived = p.archived;
		q1.uid = p.uid;
		q1.lat = p.lat;
		q1.lon = p.lon;
		q1.mag = p.mag;
		q1.distanceKm = p.distanceKm;
		q1.time = p.time;
		return q1;
	}

	/**
	 * Builds the main source name followed by child rows from other networks, ordered by sourceid
	 * and excluding source 57. Only the first two children are written; the rest are counted into
	 * a trailing note. Example: five children list two and substitute 3 into the note template.
	 */
	public static String getSourcesText(Quake q, boolean km, boolean singleLine) {
		String table = q.archived ? "earthquakes_archive" : "earthquakes";
		StringBuilder text = new StringBuilder(getSourceName(q));
		Cursor c = DbManager.safeSelect("mag,d,src,sourceid,magtype", table, "parentid="+q.uid + " AND sourceid!=57", "sourceid ASC", 0, 0, false);
		if (c == null)
			return text.toString();
		try {
			text.append("\n");
			// Localized template whose ###X### placeholder receives the formatted distance of each
			// entry.
			String distanceStringTemplate = MyApplication.getInstance().getString(2131886175);
			// The first entry is prefixed with a localized label and a colon, followed by a
			// newline or, in single-line mode, a space; later entries use ", " instead.
			String sep = MyApplication.getInstance().getString(2131886752) + ": \n";
			if (singleLine) {
				sep = MyApplication.getInstance().getString(2131886752) + ": ";
			}

			int idx = 0;
			// Magnitude type labels appear only for entitled users who enabled the showMagType
			// preference.
			boolean showSourceDetails = MyApplication.isEntitled() && MyApplication.getBoolPref("showMagType");

			while (c.moveToNext()) {
				idx++;
				// The loop keeps counting past two so idx - 2 gives the number of unlisted
				// sources.
				if (idx > 2)
					continue;
				double m = c.getDouble(c.getColumnIndexOrThrow("mag"));
				String dist = AppUtils.formatDistance(c.getDouble(c.getColumnIndexOrThrow("d")), km);
				dist = distanceStringTemplate.replace("###X###", dist);
				String srcName = c.getString(c.getColumnIndexOrThrow("src"));
				if (TextUtils.isEmpty(srcName)) {
					srcName = QuakeConfig.getNetworkName(c.getInt(c.getColumnIndexOrThrow("sourceid")));
				}

				String magType = "";
				if (showSourceDetails) {
					magType = AppUtils.toMagnitudeLabel(c.getString(c.getColumnIndexOrThrow("magtype")));
					if (!TextUtils.isEmpty(magType))
						magType = magType + " ";
				}
				text.append(sep + srcName).append(": ").append(m).append(" ").append(magType)
						.append(dist);
				sep = ", ";
			}
			if (idx > 2)
				text.append(!singleLine ? "\n" : ", ").append(MyApplication.getInstance().getString(2131887152).replace("###X###", Integer.toString(idx - 2)) + "...");
		} catch (Exception e) {
			DiagnosticReport.log("source str error " + q.uid + " " + e);
		} finally {
			DbManager.closeCursor(c);
		}
		return text.toString();
	}

	public static Quake getByRowId(long id) {
		return queryOne("_id=" + id);
	}
	
	public static Quake getByUid(int uid) {
		return queryOne("uid=" + uid);
	}

	/**
	 * sel is a raw SQL fragment appended to the query. The live table is tried first, then the
	 * archive, and the archived flag records which one matched so later table choices such as
	 * getSourcesText's follow it. Returns null when neither table has a row.
	 */
	public static Quake queryOne(String sel) {
		String conds = "ch.deleted=0 AND ch.sourceid!=57";
		Cursor cursor = DbManager.selectFirstWithCount("earthquakes", "parentid", sel, conds);
		boolean archived = false;
		if (cursor == null) {
			cursor = DbManager.selectFirstWithCount("earthquakes_archive", "parentid", sel, conds);
			if (cursor == null) return null;
			archived = true;
		}
		try {
			return readRow(cursor, archived);
		} finally {
			DbManager.closeCursor(cursor);
		}
	}
	
	/**
	 * Picks a localized size label by magnitude band: below 4, 4 to under 5, 5 to under 6, and so
	 * on up to 8 and above. Example: 4.99 takes the second label and exactly 5.0 the third. Source
	 * 57 short-circuits to its own label.
	 */
	public static String getTitle(Context context, Quake q, boolean detailed) {
		String t = detailed ? (" Mag. " + q.mag) : "";
		if (q.isSpecialSource()) {
			return detailed ? (context.getString(2131886828) + t + " ?") : context.getString(2131886828);
		}
		// Uncertain events get a trailing question mark only in the detailed form.
		if (detailed && (q.isNotable || q.isPreliminary)) {
			t += " ?";
		}
		if (q.mag < 4) {
			return context.getString(2131886599) + t;
		} else if (q.mag < 5) {
			return context.getString(2131886497) + t;
		} else if (q.mag < 6) {
			return context.getString(2131886603) + t;
		} else if (q.mag < 7) {
			return context.getString(2131886993) + t;
		} else if (q.mag < 8) {
			return context.getString(2131886542) + t;
		} else {
			return context.getString(2131886434) + t;
		}
	}

	/**
	 * Treats the row as coming from the live table.
	 */
	public static Quake fromCursor(Cursor cursor) {
		return readRow(cursor, false);
	}

	/**
	 * Reads the cursor's current row without moving it. Each column is read only when present, so
	 * partial projections work and absent columns leave field defaults. A null cursor yields an
	 * empty Quake, not null.
	 */
	public static Quake readRow(Cursor cursor, boolean archived) {
		Quake q = new Quake();
		if(cursor == null)
			return q;
		
		q.archived = archived;

		int colIndex = cursor.getColumnIndex("uid");
		if (colIndex != -1)
			q.uid = cursor.getInt(colIndex);

		colIndex = cursor.getColumnIndex("deleted");
		if (colIndex != -1)
			q.deleted = cursor.getInt(colIndex) == 1;

		colIndex = cursor.getColumnIndex("felt_it");
		if (colIndex != -1)
			q.feltIt = cursor.getInt(colIndex);

		colIndex = cursor.getColumnIndex("parentid");
		if (colIndex != -1)
			q.parentId = cursor.getInt(colIndex);

		colIndex = cursor.getColumnIndex("reports");
		if (colIndex != -1)
			q.reports = cursor.getInt(colIndex);

		colIndex = cursor.getColumnIndex("sourceid");
		if (colIndex != -1)
			q.sourceId = cursor.getInt(colIndex);

		colIndex = cursor.getColumnIndex("volcano");
		if (colIndex != -1)
			q.volcano = cursor.getInt(colIndex);

		colIndex = cursor.getColumnIndex("onwater");
		if (colIndex != -1)
			q.onWater = cursor.getInt(colIndex) > 0;

		colIndex = cursor.getColumnIndex("time");
		if (colIndex != -1)
			q.time = cursor.getLong(colIndex);

		colIndex = cursor.getColumnIndex("lat");
		if (colIndex != -1)
			q.lat = cursor.getDouble(colIndex);

		colIndex = cursor.getColumnIndex("lon");
		if (colIndex != -1)
			q.lon = cursor.getDouble(colIndex);

		colIndex = cursor.getColumnIndex("intensity");
		if (colIndex != -1)
			q.intensity = cursor.getDouble(colIndex);

		colIndex = cursor.getColumnIndex("mag");
		if (colIndex != -1)
			q.mag = cursor.getDouble(colIndex);

		colIndex = cursor.getColumnIndex("magtype");
		if (colIndex != -1)
			q.magType = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndex("d");
		if (colIndex != -1)
			q.distanceKm = cursor.getDouble(colIndex);

		colIndex = cursor.getColumnIndex("volcanodist");
		if (colIndex != -1)
			q.volcanoDist = cursor.getDouble(colIndex);

		colIndex = cursor.getColumnIndex("loc");
		if (colIndex != -1)
			q.loc = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndex("shortlocation");
		if (colIndex != -1) {
			q.shortLocation = cursor.getString(colIndex);
			if (q.shortLocation == null) {
				q.shortLocation = "";
			}
		} else
			q.shortLocation = "";

		colIndex = cursor.getColumnIndex("url");
		if (colIndex != -1)
			q.url = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndex("src");
		if (colIndex != -1)
			q.src = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndex("country");
		if (colIndex != -1)
			q.country = cursor.getString(colIndex);

		// The presence of child_count decides whether countChildren can use the cached value or
		// must query.
		colIndex = cursor.getColumnIndex("child_count");
		if (colIndex != -1) {
			q.childCount = cursor.getInt(colIndex);
			q.childCountKnown = true;
		} else {
			q.childCount = 0;
			q.childCountKnown = false;
		}

		// Evaluated last because both checks depend on parentId, sourceId, mag, time, archived and
		// the child count set above; without child_count each may run a count query.
		q.isPreliminary = q.isRecentPreliminaryRoot();
		q.isNotable = q.isRecentMajor();

		return q;
	}
	
	/**
	 * Display mode 1 uses a fixed path. In mode 2, non-entitled users not opening silently get a
	 * localized daily list page with a quake parameter and return early. All other cases build a
	 * localized info path ending in the uid and info.html, adding the openedFromPro flag for
	 * entitled users unless silent. Unlisted language codes fall back to the default path.
	 */
	public static String getInfoUrl(Quake q, boolean silentlyOpenPro) {
		String url;
		if (MyApplication.displayMode == 1) {
			url = "https://www.quakeinfo.example/app/earthquakes/quake-info";
		} else {
			String base = "https://www.quakeinfo.example/";
			if (MyApplication.displayMode == 2 && !MyApplication.isEntitled() && !silentlyOpenPro) {
				String l = Locale.getDefault().getLanguage();
				if (l.equals("es")) {
					url = base + "es/terremotos/hoy.html";
				} else if (l.equals("de")) {
					url = base + "de/erdbeben/heute.html";
				} else if (l.equals("fr")) {
					url = base + "fr/seismes/derniers.html";
				} else if (l.equals("it")) {
					url = base + "it/terremoti/oggi.html";
				} else if (l.equals("ru")) {
					url = base + "ru/zemletryaseniya/segodnya.html";
				} else if (l.equals("el")) {
					url = base + "el/seismoi/simera.html";
				} else {
					url = base + "earthquakes/today.html";
				}
				return url+"?quake="+ q.uid;
			}

			String l = Locale.getDefault().getLanguage();
			if (l.equals("es")) {
				url = base + "es/sismos/informe-sismo";
			} else if (l.equals("de")) {
				url = base + "de/erdbeben/erdbeben-info";
			} else if (l.equals("fr")) {
				url = base + "fr/seismes/info-seisme";
			} else if (l.equals("it")) {
				url = base + "it/sismi/info-terremoto";
			} else if (l.equals("ru")) {
				url = base + "ru/zemletryaseniya/quake-info";
			} else if (l.equals("el")) {
				url = base + "el/seismoi/quake-info";
			} else {
				url = base + "earthquakes/quake-info";
			}
		}
		String fullUrl = url + "/" + q.uid+"/info.html";
		if (MyApplication.isEntitled() && !silentlyOpenPro) {
			fullUrl += "?openedFromPro";
		}
		return fullUrl;
	}

	/**
	 * Prefers the configured network name for a positive sourceId and falls back to src when the
	 * id is not positive or the name is empty.
	 */
	public static String getSourceName(Quake q) {
		if (q.sourceId > 0) {
			String name = QuakeConfig.getNetworkName(q.sourceId);
			if (!TextUtils.isEmpty(name))
				return name;
		}
		return q.src;
	}

	/**
	 * Parses src, not sourceId, as a number; false only for the three listed ids and true for
	 * every other value.
	 */
	public static boolean isAutoSource(Quake q) {
		int id = AppUtils.toInt(q.src);
		if (id == 95) return false;
		if (id == 57) return false;
		if (id == 13) return false;
		return true;
	}

	/**
	 * Children are never preliminary and source 57 always is. Source 95 is preliminary while it
	 * has no children. Any other root qualifies when childless, not archived, magnitude 5.0 or
	 * more, and under 30 minutes old. Example: mag 5.2 with time 600 s ago gives 600,000 ms, below
	 * 1,800,000, so true.
	 */
	private boolean isRecentPreliminaryRoot() {
		if (parentId > 0)
			return false;
		if (sourceId == 57)
			return true;
		
		int kids = countChildren();
		if (sourceId == 95 && countChildren() < 1)
			return true;
		return kids <= 0 && !archived && mag >= 5.0 && (System.currentTimeMillis() - time * 1000L) < 1800000L;
	}


	/**
	 * Preliminary records from sources other than the three listed ids show only the whole
	 * magnitude with a question mark: 5.7 becomes "5.0 ?", since Math.floor returns a double.
	 * Everything else shows one decimal.
	 */
	public static String getMagString(Quake q) {
		if (q == null)
			return "?";
		if (q.isPreliminary && !Quake.isAutoSource(q)) {
			return Math.floor(q.mag) + " ?";
		}
		return AppUtils.formatFixed(q.mag, 1);
	}

	/**
	 * Writes the event and all its children in the live table only. Writing 0 makes the rows
	 * eligible again for saveQuake's delete rule.
	 */
	public static void setFeltIt(int uid, boolean isYes) {
		ContentValues vals = new ContentValues();
		vals.put("felt_it", isYes ? 1 : 0);
		DbManager.update("earthquakes", "uid=" + uid + " OR parentid="+uid, vals);
	}

	/**
	 * Runs syncFeed in local, non-TSV mode with updateFeltIt, so the first saved record gets
	 * feltIt set to minMag, goes to the archive table and is returned at once. The result is null
	 * when no line gets saved.
	 */
	public static Quake fetchQuake(String str, int minMag) {
		return syncFeed(str, false,true, 0, true, false, true, minMag).quake;
	}
	
	/**
	 * isTsv selects the header format, local selects the archive table and larger commit chunks,
	 * logIt becomes saveQuake's forceUpdate, logNumbers enables notifications, and updateFeltIt
	 * stops after the first saved record.
	 */
	public static FeedResult syncFeed(String str, boolean isTsv, boolean local, int minMag, boolean logIt, boolean logNumbers, boolean updateFeltIt, int minMagFromSettings)
	{
		FeedResult result = new FeedResult(null, 0, 0, 0L);
		int a = MyApplication.getIntPref("maxAge");
		int b = QuakeCache.maxAge();
		double d = MyApplication.getMinMagShown();
		boolean loaded = LocationHelper2.hasGoogleFix;
		double lat = MyApplication.getDoublePref("lastLat");
		double lon = MyApplication.getDoublePref("lastLon");
		boolean p = MyApplication.getBoolPref("notifyUnconfQuakes");
		int a2 = 0;
		int chunkSize;
		if (local) {
			chunkSize = 500;
			logNumbers = false;
		} else {
			chunkSize = 300;
		}
		// Current time in whole seconds, the same unit as gen and q.time.
		long now = Math.round(System.currentTimeMillis() / 1000.0);

		String[] lines = str.trim().split("\n");
		long gen = 0;
		long ns = 0;
		int a1 = 0;
		int skipLines = 0;
		// Header values: gen is the feed time in seconds, ns how far it runs ahead of the device
		// clock, and a1 and a2 are age spans used below.
		if (isTsv && !local) {
			// the feed starts with three header lines
			if (lines.length < 3)
				return result;
			gen = AppUtils.toLong(lines[0]);
			ns = gen - now;
			a1 = AppUtils.toInt(lines[1]);
			a2 = AppUtils.toInt(lines[2]);
			skipLines = 3;
		}

		// Full-replacement mode needs a remote TSV feed with equal spans, a span matching maxAge
		// or the cache's maxAge, minMag no higher than the floored minimum shown magnitude, more
		// than 10 lines, and gen less than 900 s ahead of the device clock. Example: gen 1000 s
		// ahead gives ns 1000, so the mode is off.
		boolean skipDbUpdate = isTsv && !local && (a1 == a2) && (a == a1 || b == a1) && (minMag <= Math.floor(d) && ns < 15 * 60 && lines.length > 10);
		if (skipDbUpdate) {
			// mark the covered range as deleted; rows still in the feed are restored on save
			ContentValues v = new ContentValues();
			// Unfelt rows in the covered range are marked -1; saves of feed rows write 0, and rows
			// still marked are deleted at the end after a successful parse.
			v.put("deleted", -1);
			String where;
			// Normally the range is the a1 seconds before gen; the listed span instead marks every
			// unfelt row of magnitude 5.8 or more regardless of time.
			if (a2 != 31622400)
				where = "felt_it=0 AND time>=" + (gen - a1) + " AND time<" + gen;
			else
				where = "felt_it=0 AND mag>=5.8";
			DbManager.update("earthquakes", where, v);
		}

		// The handle stays held under the EQPARSE key until the finally block releases it.
		SQLiteDatabase db = DbManager.getInstance().openDatabase("EQPARSE");
		if (db == null) {
			return result;
		}
		// Volcano positions are loaded once per sync, before the first transaction begins.
		double[][] volcanoes = loadVolcanoPositions(db);
		db.beginTransaction();

		double REPORT_NOTIF_MAG = SourceNames.getNotificationMinMag();
		boolean first = true;
		int lastReported = 0;
		long lastProgressTime = 0;
		long firstTime = 0, firstMod = 0;
		int added = 0, updated = 0, firstUid = 0;
		boolean parsedOk;
		try {
			for (int li = skipLines; li < lines.length; li++) {
				String line = lines[li];
				if (line == null || TextUtils.isEmpty(line))
					continue;

				if (li > 100 && li % chunkSize == 0) {
					// commit in chunks and report progress
					db.setTransactionSuccessful();
					db.endTransaction();
					ResultReceiver receiver = ProgressReceiver.get();
					if (receiver != null) {
						int total = added + updated;
						if (total - lastReported > 20 && System.currentTimeMillis() - lastProgressTime > 2500L) {
							receiver.send(13, null);
							lastProgressTime = System.currentTimeMillis();
							lastReported = total;
						}
					}
					try {
						Thread.sleep(50L, 0);
					} catch (InterruptedException ignored) {
					}
					db.beginTransaction();
				}

				// The first-record values stay 0 until the first successful parse sets them once
				// below.
				Quake q = RecordParser.parseRecord(line, isTsv && !first, firstUid, firstMod, firstTime, loaded, lat, lon);
				if (q == null) {
					DiagnosticReport.log("getQuakeFromLine " + li + ": " + line + " - null");
					continue;
				}
				if (first) {
					firstTime = q.time;
					firstUid = q.uid;
					firstMod = q.mod;
					first = false;
				}
				// Overrides feltIt with the caller's value and undeletes the record; the loop then
				// returns after saving this first record.
				if (updateFeltIt) {
					q.feltIt = minMagFromSettings;
					q.deleted = false;
				}
				// Roots are skipped without saving when in the future, older than the a1 span for
				// remote feeds, above magnitude 9.9, or off the coordinate ranges. Example:
				// remote, a1 86400, time 90000 s ago, skipped. Children and deleted records go
				// straight to saveQuake.
				if (!q.deleted && q.parentId == 0) {
					if (q.time > now || !local && q.time < now - a1 || q.mag > 9.9
							|| Math.abs(q.lat) > 89.999 || Math.abs(q.lon) > 180.0)
						continue;
					setNearestVolcano(q, volcanoes);
				}

				String table = local ? "earthquakes_archive" : "earthquakes";
				int cur = saveQuake(q, table, logIt, false);
				if (cur > 0) {
					added++;
				} else if (cur == -3) {
					updated++;
				}
				if (updateFeltIt) {
					result.quake = q;
					return result;
				}
				// Notifies for changed rows (-3) or inserts returning a uid above 22000000, then
				// requires the notification magnitude, a live root record, and for preliminary
				// ones the notifyUnconfQuakes preference.
				if (logNumbers && (cur == -3 || cur > 22000000)) {
					double mag = q.mag;
					if (mag >= REPORT_NOTIF_MAG && !q.deleted && q.parentId == 0 && (!q.isPreliminary || p)) {
						if (mag >= 5.0 && MyApplication.debugLevel > 2)
							DiagnosticReport.log("check for notification, quakeUid " + cur + " / quake.uid " + q.uid);
						Notifications.notifyQuake(q);
					}
				}
			}
			db.setTransactionSuccessful();
			parsedOk = true;
		} catch (Exception e) {
			DiagnosticReport.log("error parse quakes " + e);
			MyApplication.putLongPref("lastErrorCondTS", System.currentTimeMillis());
			parsedOk = false;
		} finally {
			// Errors from ending the transaction are swallowed so the database is still released.
			try {
				db.endTransaction();
			} catch (Throwable ignored) {
			}
			DbManager.getInstance().releaseDatabase("EQPARSE");
			ResultReceiver receiver = ProgressReceiver.get();
			// Sends final progress code 7 under the same 20-save and 2.5 s throttle.
			if (receiver != null && added + updated - lastReported > 20
					&& System.currentTimeMillis() - lastProgressTime > 2500L) {
				receiver.send(7, null);
				lastProgressTime = System.currentTimeMillis();
			}
		}

		// Leftover marked rows are removed only after a complete parse. Then, apart from the
		// listed span, about one pass in five (random above 0.8) requests a full refresh and the
		// others mark the span refreshed.
		if (skipDbUpdate && parsedOk) {
			DbManager.delete("earthquakes", "deleted!=0");
			if (a2 != 31622400) {
				if (Math.random() > 0.8) {
					SyncState.requestFullRefresh(true);
				} else {
					SyncState.markRefreshed(a2);
				}
			}
		}
		// Only successful remote passes record the sync state.
		if (parsedOk && !local) {
			SyncState.saveLastSync(minMag, a1, gen, a2);
		}
		result.added = added;
		result.updated = updated;
		result.generatedAt = gen;
		return result;
	}

	/** The stored volcanoes as {uid, lat, lon}. */
	public static double[][] loadVolcanoPositions(SQLiteDatabase db) {
		// The array is sized from the cursor count, and the uid is held as a double in slot 0.
		try (Cursor c = db.rawQuery("SELECT uid,lat,lon FROM volcanoes", null)) {
			double[][] v = new double[c.getCount()][];
			for (int i = 0; c.moveToNext(); i++) v[i] = new double[]{c.getInt(0), c.getDouble(1), c.getDouble(2)};
			return v;
		}
	}

	/** Sets volcano and volcanoDist to the nearest of the volcanoes ({uid, lat, lon}) and its distance in km. */
	public static void setNearestVolcano(Quake q, double[][] volcanoes) {
		// volcano 0 means none yet, so the first candidate is always taken. Example: with a best
		// of 50 km, a volcano 1 degree of latitude away (111 km) is skipped before any distance
		// call. An empty array leaves both fields unchanged.
		for (double[] v : volcanoes) {
			// a degree of latitude is over 111 km, so a volcano that far off in latitude alone is not nearer
			if (q.volcano > 0 && Math.abs(v[1] - q.lat) * 111 >= q.volcanoDist) continue;
			double km = AppUtils.calculateDistance(q.lat, q.lon, v[1], v[2]);
			if (q.volcano == 0 || km < q.volcanoDist) {
				q.volcano = (int) v[0];
				q.volcanoDist = km;
			}
		}
	}

	/**
	 * Saves TSV text without headers into the archive table with forced updates and no
	 * notifications.
	 */
	public static FeedResult parseFeed(String str, boolean autoClean) {
		return syncFeed(str, true, true, 0, true, false, false, 0);
	}

	/**
	 * Empty or null text returns null. Remote feeds force updates; notifications need more than 3
	 * minutes (180000 ms) since install, the showNotifications preference and notification
	 * permission.
	 */
	public static FeedResult refreshFeed(String text, Context context, boolean local, int minMag) {
		if (text==null || text.isEmpty())
			return null;

		FeedResult sync = Quake.syncFeed(text, true, local, minMag,
				!local,
				(System.currentTimeMillis() -  MyApplication.getLongPref("installTime") > 180000)
						&& MyApplication.getBoolPref("showNotifications") && LocationActivity.hasNotificationPermission(), false, 0);

		// Appends the new and updated counts to the diagnostic summary.
		DiagnosticReport.lastQuakeDataStr += " - new "+sync.added+" upd "+sync.updated;


		if (MyApplication.shouldRefreshWidgets()) {
			try {
				// Widgets refresh only when something changed; failures are logged only above
				// debug level 1.
				if (sync.added+sync.updated > 0) {
					AQWidgetProvider.throttledRefresh(MyApplication.getInstance());
				}
			} catch (Throwable t) {
				if (MyApplication.debugLevel > 1)
					DiagnosticReport.log("Widget refresh failed " + t);
			}
		}

		if (context != null) {
			// Message choice by counts: 1 added and 0 updated uses the singular form, more than 1
			// the plural, both nonzero a combined form, and update-only counts their own forms.
			// Example: 3 added, 0 updated takes the second branch.
			if (sync.added == 1 && sync.updated == 0) {
				sync.message = context.getString(2131886081) + " " + sync.added + " " + context.getString(2131886739) + ".";
			} else if (sync.added > 0 && sync.updated == 0) {
				sync.message = context.getString(2131886081) + " " + sync.added + " " + context.getString(2131886688) + ".";
			} else if (sync.added > 0 && sync.updated > 0) {
				sync.message = context.getString(2131886081) + " " + sync.added + " " + context.getString(2131886687) + " " + sync.updated + " " + context.getString(2131886798) + ".";
			} else if (sync.added == 0 && sync.updated == 1) {
				sync.message = context.getString(2131886082) + " " + sync.updated + " " + context.getString(2131886795) + ".";
			} else if (sync.added == 0 && sync.updated > 0) {
				sync.message = context.getString(2131886082) + " " + sync.updated + " " + context.getString(2131886798) + ".";
			} else {
				sync.message = "";
			}
		}
		return sync;
	}

	/**
	 * Omits deleted and the derived flags; callers add deleted themselves. shortlocation is
	 * recomputed from loc rather than copied.
	 */
	private static ContentValues toContentValues(Quake q) {
		ContentValues v = new ContentValues();
		v.put("uid", q.uid);
		v.put("parentid", q.parentId);
		v.put("time", q.time);
		v.put("felt_it", q.feltIt);
		v.put("mod", q.mod);
		v.put("lat", q.lat);
		v.put("lon", q.lon);
		// precomputed terms for distance queries in SQL
		double cosLat = Math.cos(Math.toRadians(q.lat));
		double sinLat = Math.sin(Math.toRadians(q.lat));
		double cosLon = Math.cos(Math.toRadians(q.lon));
		double sinLon = Math.sin(Math.toRadians(q.lon));
		v.put("coslat", cosLat);
		v.put("sinlat", sinLat);
		v.put("coslon", cosLon);
		v.put("sinlon", sinLon);
		v.put("mag", q.mag);
		v.put("magtype", q.magType);
		v.put("d", q.distanceKm);
		v.put("intensity", q.intensity);
		v.put("loc", q.loc);
		v.put("shortlocation", AppUtils.shortenLocation(q.loc));
		v.put("url", q.url);
		v.put("src", q.src);
		v.put("sourceid", q.sourceId);
		v.put("volcano", q.volcano);
		v.put("volcanodist", q.volcanoDist);
		v.put("reports", q.reports);
		v.put("country", q.country);
		v.put("continent", q.continent);
		v.put("state", q.state);
		v.put("onwater", q.onWater ? 1 : 0);
		v.put("subregion", q.subregion);
		return v;
	}
	
	/**
	 * Only live roots qualify. At magnitude 5.0 or more any childless event counts whatever its
	 * age; from 3.0 it must also be under an hour old (3,600,000 ms). Example: mag 3.5, 40 minutes
	 * old, no children, true; 70 minutes, false.
	 */
	public boolean isRecentMajor() {
		boolean ret = false;
		if (parentId <= 0 && !archived) {
			if (mag >= 5.0)
				return countChildren() < 1;
			if (mag >= 3.0 && (System.currentTimeMillis() - time * 1000L) < 3600000L && countChildren() < 1)
				ret = true;
		}
		return ret;
	}

	public boolean isSpecialSource() {
		return sourceId == 57;
	}

	/** The user's own report said "not felt": fetchQuake stores the report intensity in feltIt, and 1 means not felt. */
	public boolean isNotFelt() {
		return feltIt == 1;
	}

	/**
	 * Without a cached count this queries the earthquakes table on each call, excluding the
	 * event's own row.
	 */
	public int countChildren() {
		if (childCountKnown) return childCount;
		return DbManager.count("earthquakes", "uid!=" + uid + " AND parentid=" + uid);
	}
}
