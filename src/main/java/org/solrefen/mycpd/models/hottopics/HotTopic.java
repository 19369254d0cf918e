/*
 * A Parcelable hot topic holding text, a date, links and an optional activity template. The static
 * comparator sorts topics newest first, with undated ones last, and the parcel stores a null date
 * as a sentinel long.
 */
package org.solrefen.mycpd.models.hottopics;

import android.os.Parcel;
import android.os.Parcelable;

import org.solrefen.mycpd.models.ActivityTemplate;

import java.util.Comparator;
import java.util.Date;

/**
 * A hot topic: text, links to learning resources and a template for a new activity.
 */
public class HotTopic implements Parcelable {
    public String id;
    public String title;
    public String text;
    public String shareText;
    public String shareUrl;
    public Date date;
    public Link[] links;
    public ActivityTemplate activityTemplate;

    /**
     * Newest first; topics without a date go last.
     */
    public static Comparator<HotTopic> HotTopicReverseDateComparator = new Comparator<HotTopic>() {
        public int compare(HotTopic a, HotTopic b) {
            // When either date is null the result is 1 - 0 = 1 if only a is undated (so a goes
            // after b), -1 if only b is, and 0 if both are.
            if (a.date == null || b.date == null) {
                return (a.date == null ? 1 : 0) - (b.date == null ? 1 : 0);
            }
            // The arguments are swapped so that a later date sorts before an earlier one.
            return b.date.compareTo(a.date);
        }
    };

    public HotTopic() {
    }

    protected HotTopic(Parcel in) {
        id = in.readString();
        title = in.readString();
        text = in.readString();
        shareText = in.readString();
        shareUrl = in.readString();
        long time = in.readLong();
        // Long.MIN_VALUE marks a null date because a long can't be null; a real Date at exactly
        // that instant would also read back as null.
        date = time == Long.MIN_VALUE ? null : new Date(time);
        // Links come back through Link.CREATOR, matching the writeTypedArray call in
        // writeToParcel.
        links = in.createTypedArray(Link.CREATOR);
        activityTemplate = in.readParcelable(ActivityTemplate.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(shareText);
        dest.writeString(shareUrl);
        dest.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
        dest.writeTypedArray(links, flags);
        dest.writeParcelable(activityTemplate, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HotTopic> CREATOR = new Creator<HotTopic>() {
        public HotTopic createFromParcel(Parcel in) {
            return new HotTopic(in);
        }

        public HotTopic[] newArray(int size) {
            return new HotTopic[size];
        }
    };
}
