/*
 * Holds a link's display text and address and flattens both into an Android Parcel so a Link can
 * travel in intents and saved state; CREATOR rebuilds it through the protected Parcel constructor.
 */
package org.solrefen.mycpd.models.hottopics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A learning resource linked from a hot topic.
 */
public class Link implements Parcelable {
    public String text;
    public String url;

    public Link() {
    }

    protected Link(Parcel in) {
        text = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads them back, text before url.
        dest.writeString(text);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Link> CREATOR = new Creator<Link>() {
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        public Link[] newArray(int size) {
            return new Link[size];
        }
    };
}
