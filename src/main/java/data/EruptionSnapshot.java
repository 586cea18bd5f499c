/*
 * Holds a parcelable copy of one EruptionReport, so that it can travel between components as a
 * notification extra. The static from copies each field. The Parcel constructor and writeToParcel
 * must then handle the fields in the same order.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.EruptionReport;

/**
 * Parcelable copy of a volcano news item (EruptionReport), carried in a volcano news
 * notification.
 */
public class EruptionSnapshot implements Parcelable {
    public int uid;
    public int volcanoId;
    /** Publication time, epoch seconds. */
    public int timestamp;
    public String title;
    public String subtitle;
    public String img;
    public String imgCaption;
    public String url;

    public EruptionSnapshot() {
    }

    /**
     * Null for a null report.
     */
    public static EruptionSnapshot from(EruptionReport report) {
        // A null report gives null instead of an empty snapshot, so callers must check the result.
        if (report == null) return null;
        // The fields are copied by assignment, so later reassignment of the report's fields leaves
        // the snapshot unchanged.
        EruptionSnapshot s = new EruptionSnapshot();
        s.uid = report.uid;
        s.volcanoId = report.volcanoId;
        s.timestamp = report.timestamp;
        s.title = report.title;
        s.subtitle = report.subtitle;
        s.img = report.img;
        s.imgCaption = report.imgCaption;
        s.url = report.url;
        return s;
    }

    /**
     * Reads the three ints and then the five strings, in the exact order writeToParcel writes
     * them. Adding or reordering a field on only one side misaligns every later field. Strings may
     * be null, since Parcel.readString returns null for a null written by writeString.
     */
    protected EruptionSnapshot(Parcel in) {
        uid = in.readInt();
        volcanoId = in.readInt();
        timestamp = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        img = in.readString();
        imgCaption = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeInt(volcanoId);
        dest.writeInt(timestamp);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(img);
        dest.writeString(imgCaption);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        // Zero means no flags: the parcel carries only ints and strings, with no file descriptors.
        return 0;
    }

    /**
     * Parcelable needs this public static CREATOR so that Android can rebuild instances from a
     * parcel.
     */
    public static final Creator<EruptionSnapshot> CREATOR = new Creator<EruptionSnapshot>() {
        @Override
        public EruptionSnapshot createFromParcel(Parcel in) {
            return new EruptionSnapshot(in);
        }

        @Override
        public EruptionSnapshot[] newArray(int size) {
            return new EruptionSnapshot[size];
        }
    };
}
