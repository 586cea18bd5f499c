package app.data;

import android.os.Parcel;
import android.os.Parcelable;

import data.EruptionSnapshot;
import data.VolcanoSnapshot;

/**
 * A volcano and one of its news items as they were when the news notification was built,
 * carried in its intent ("extra_volcano_news_snapshot") so the news screen can show them without
 * the database.
 */
public class VolcanoNewsSnapshot implements Parcelable {
    public VolcanoSnapshot volcano;
    public EruptionSnapshot news;

    public VolcanoNewsSnapshot() {
    }

    /**
     * Null when both are null.
     */
    public static VolcanoNewsSnapshot from(Volcano volcano, EruptionReport report) {
        if (volcano == null && report == null) return null;
        VolcanoNewsSnapshot s = new VolcanoNewsSnapshot();
        s.volcano = VolcanoSnapshot.from(volcano);
        s.news = EruptionSnapshot.from(report);
        return s;
    }

    /**
     * The volcano's uid, else the volcano the news belongs to; 0 when neither is known.
     */
    public int volcanoId() {
        if (volcano != null && volcano.uid != 0) return volcano.uid;
        return news != null ? news.volcanoId : 0;
    }

    public int newsId() {
        return news != null ? news.uid : 0;
    }

    protected VolcanoNewsSnapshot(Parcel in) {
        volcano = in.readParcelable(VolcanoSnapshot.class.getClassLoader());
        news = in.readParcelable(EruptionSnapshot.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(volcano, flags);
        dest.writeParcelable(news, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VolcanoNewsSnapshot> CREATOR = new Creator<VolcanoNewsSnapshot>() {
        @Override
        public VolcanoNewsSnapshot createFromParcel(Parcel in) {
            return new VolcanoNewsSnapshot(in);
        }

        @Override
        public VolcanoNewsSnapshot[] newArray(int size) {
            return new VolcanoNewsSnapshot[size];
        }
    };
}
