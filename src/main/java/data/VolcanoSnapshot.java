/*
 * Holds a parcelable copy of a Volcano: its ids, status, coordinates and descriptive texts. It is
 * built with the static from and sent between components inside a notification. The Parcel
 * constructor and writeToParcel mirror each other field by field. They write three ints, then
 * three doubles, then eleven strings.
 */
package data;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.Volcano;

/**
 * Parcelable copy of a Volcano, carried in a volcano news notification.
 */
public class VolcanoSnapshot implements Parcelable {
    /**
     * The ints, doubles and strings are written and read in declaration order. A new field needs
     * the same position in from, in the Parcel constructor and in writeToParcel.
     */
    public int uid;
    public int modified;
    public int status;
    public double latitude;
    public double longitude;
    public double altitude;
    public String name;
    public String volcanoType;
    public String country;
    public String region;
    public String img;
    public String imgCaption;
    public String url;
    public String description;
    public String eruptions;
    public String eruptionStyle;
    public String statusDescriptive;

    public VolcanoSnapshot() {
    }

    /**
     * Null for a null volcano.
     */
    public static VolcanoSnapshot from(Volcano v) {
        // A null volcano maps to null, so that a notification without a volcano can pass the
        // result on as it is.
        if (v == null) return null;
        // Each field is copied by assignment, so the snapshot keeps the values the volcano had at
        // this moment, even if its fields are reassigned later.
        VolcanoSnapshot s = new VolcanoSnapshot();
        s.uid = v.uid;
        s.modified = v.modified;
        s.status = v.status;
        s.latitude = v.latitude;
        s.longitude = v.longitude;
        s.altitude = v.altitude;
        s.name = v.name;
        s.volcanoType = v.volcanoType;
        s.country = v.country;
        s.region = v.region;
        s.img = v.img;
        s.imgCaption = v.imgCaption;
        s.url = v.url;
        s.description = v.description;
        s.eruptions = v.eruptions;
        s.eruptionStyle = v.eruptionStyle;
        s.statusDescriptive = v.statusDescriptive;
        return s;
    }

    /**
     * The order must match writeToParcel exactly: uid, modified and status as ints, latitude,
     * longitude and altitude as doubles, then the strings from name through statusDescriptive. Any
     * mismatch shifts every later value, because a parcel has no field names. Null strings survive
     * the round trip as null.
     */
    protected VolcanoSnapshot(Parcel in) {
        uid = in.readInt();
        modified = in.readInt();
        status = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        name = in.readString();
        volcanoType = in.readString();
        country = in.readString();
        region = in.readString();
        img = in.readString();
        imgCaption = in.readString();
        url = in.readString();
        description = in.readString();
        eruptions = in.readString();
        eruptionStyle = in.readString();
        statusDescriptive = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The values are written in the same fixed order the Parcel constructor reads them.
        dest.writeInt(uid);
        dest.writeInt(modified);
        dest.writeInt(status);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeString(name);
        dest.writeString(volcanoType);
        dest.writeString(country);
        dest.writeString(region);
        dest.writeString(img);
        dest.writeString(imgCaption);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(eruptions);
        dest.writeString(eruptionStyle);
        dest.writeString(statusDescriptive);
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android finds this public static CREATOR by reflection when it reads a VolcanoSnapshot back
     * out of a parcel.
     */
    public static final Creator<VolcanoSnapshot> CREATOR = new Creator<VolcanoSnapshot>() {
        @Override
        public VolcanoSnapshot createFromParcel(Parcel in) {
            return new VolcanoSnapshot(in);
        }

        @Override
        public VolcanoSnapshot[] newArray(int size) {
            return new VolcanoSnapshot[size];
        }
    };
}
