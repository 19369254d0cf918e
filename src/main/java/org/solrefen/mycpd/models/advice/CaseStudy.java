/*
 * A Parcelable case study holding content paragraphs, share text and URL, and an optional activity
 * template, all written and read field by field in one fixed order. Advice nests an array of these
 * through CREATOR.
 */
package org.solrefen.mycpd.models.advice;

import android.os.Parcel;
import android.os.Parcelable;

import org.solrefen.mycpd.models.ActivityTemplate;

/**
 * A case study of an advice item: paragraphs of content, share text and an optional template.
 */
public class CaseStudy implements Parcelable {
    public String id;
    public String title;
    public String shareText;
    public String shareUrl;
    public String[] content;
    public ActivityTemplate activityTemplate;

    public CaseStudy() {
    }

    /**
     * The read order must mirror writeToParcel; a new field has to go in the same place in both,
     * or every later field reads wrong.
     */
    protected CaseStudy(Parcel in) {
        id = in.readString();
        title = in.readString();
        shareText = in.readString();
        shareUrl = in.readString();
        content = in.createStringArray();
        // A missing template was written as null and reads back as null.
        activityTemplate = in.readParcelable(ActivityTemplate.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(shareText);
        dest.writeString(shareUrl);
        dest.writeStringArray(content);
        dest.writeParcelable(activityTemplate, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CaseStudy> CREATOR = new Creator<CaseStudy>() {
        public CaseStudy createFromParcel(Parcel in) {
            return new CaseStudy(in);
        }

        public CaseStudy[] newArray(int size) {
            return new CaseStudy[size];
        }
    };
}
