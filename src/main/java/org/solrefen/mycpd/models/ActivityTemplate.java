/*
 * A Parcelable holder for a suggested activity's title, CPD type and domains, which it writes and
 * reads as three fields in one fixed order.
 */
package org.solrefen.mycpd.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a hot topic, advice item or case study suggests for a new activity: its title, CPD type and
 * domains.
 */
public class ActivityTemplate implements Parcelable {
    public String title;
    public String type;
    public String[] domains;

    public ActivityTemplate() {
    }

    /**
     * Reads must follow writeToParcel's order exactly. A null domains array is written as a null
     * array and reads back as null.
     */
    protected ActivityTemplate(Parcel in) {
        title = in.readString();
        type = in.readString();
        domains = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(type);
        dest.writeStringArray(domains);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActivityTemplate> CREATOR = new Creator<ActivityTemplate>() {
        public ActivityTemplate createFromParcel(Parcel in) {
            return new ActivityTemplate(in);
        }

        public ActivityTemplate[] newArray(int size) {
            return new ActivityTemplate[size];
        }
    };
}
