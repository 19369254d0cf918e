/*
 * A Parcelable advice item that carries its case studies and optional activity template inside it,
 * so the whole tree travels in a single parcel.
 */
package org.solrefen.mycpd.models.advice;

import android.os.Parcel;
import android.os.Parcelable;

import org.solrefen.mycpd.models.ActivityTemplate;

/**
 * An advice item: paragraphs of content, its case studies, an optional image and template.
 */
public class Advice implements Parcelable {
    public String id;
    public String title;
    public String shareText;
    public String shareUrl;
    public String imageUrl;
    public String[] content;
    public CaseStudy[] caseStudies;
    public ActivityTemplate activityTemplate;

    public Advice() {
    }

    /**
     * Field order here must match writeToParcel. Case studies are read back with CaseStudy.CREATOR
     * and the template with its own class loader; both return null where a missing array or
     * template was written as null.
     */
    protected Advice(Parcel in) {
        id = in.readString();
        title = in.readString();
        shareText = in.readString();
        shareUrl = in.readString();
        imageUrl = in.readString();
        content = in.createStringArray();
        caseStudies = in.createTypedArray(CaseStudy.CREATOR);
        activityTemplate = in.readParcelable(ActivityTemplate.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(shareText);
        dest.writeString(shareUrl);
        dest.writeString(imageUrl);
        dest.writeStringArray(content);
        // flags are passed on to the nested case studies and template.
        dest.writeTypedArray(caseStudies, flags);
        dest.writeParcelable(activityTemplate, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Advice> CREATOR = new Creator<Advice>() {
        public Advice createFromParcel(Parcel in) {
            return new Advice(in);
        }

        public Advice[] newArray(int size) {
            return new Advice[size];
        }
    };
}
