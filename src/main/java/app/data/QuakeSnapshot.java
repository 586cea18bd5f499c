package app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a quake when its notification was built, carried in the notification intent
 * ("snapshot"), so the single-quake screen can show it even when the row has changed or gone.
 */
public class QuakeSnapshot implements Parcelable {
    public int uid;
    /** Quake time, epoch seconds. */
    public long time;
    /** Feed modification stamp of the row. */
    public long updated;
    public int feltReports;
    /** Uid of the quake this one was merged into; 0 for a root. */
    public int mergedUid;
    public double mag;
    public double lat;
    public double lon;
    public double volcanoDistance;
    public boolean removed;
    public int sourceId;
    public String countryCode;

    public QuakeSnapshot() {
    }

    /**
     * Null for a null quake.
     */
    public static QuakeSnapshot from(Quake q) {
        if (q == null) return null;
        QuakeSnapshot s = new QuakeSnapshot();
        s.uid = q.uid;
        s.time = q.time;
        s.updated = q.mod;
        s.feltReports = q.reports;
        s.mergedUid = q.parentId;
        s.mag = q.mag;
        s.lat = q.lat;
        s.lon = q.lon;
        s.volcanoDistance = q.volcanoDist;
        s.removed = q.deleted;
        s.sourceId = q.sourceId;
        s.countryCode = q.country;
        return s;
    }

    protected QuakeSnapshot(Parcel in) {
        uid = in.readInt();
        time = in.readLong();
        updated = in.readLong();
        feltReports = in.readInt();
        mergedUid = in.readInt();
        mag = in.readDouble();
        lat = in.readDouble();
        lon = in.readDouble();
        volcanoDistance = in.readDouble();
        removed = in.readInt() != 0;
        sourceId = in.readInt();
        countryCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeLong(time);
        dest.writeLong(updated);
        dest.writeInt(feltReports);
        dest.writeInt(mergedUid);
        dest.writeDouble(mag);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(volcanoDistance);
        dest.writeInt(removed ? 1 : 0);
        dest.writeInt(sourceId);
        dest.writeString(countryCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QuakeSnapshot> CREATOR = new Creator<QuakeSnapshot>() {
        @Override
        public QuakeSnapshot createFromParcel(Parcel in) {
            return new QuakeSnapshot(in);
        }

        @Override
        public QuakeSnapshot[] newArray(int size) {
            return new QuakeSnapshot[size];
        }
    };
}
