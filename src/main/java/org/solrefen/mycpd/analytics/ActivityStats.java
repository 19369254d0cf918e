/*
 * Turns tags into display labels and keeps a few usage figures in the default shared preferences.
 * Two lazily built static LabelMap tables, one for domains and one for CPD types, map each
 * localized string resource to its alias. describeCategory picks the table by tag kind, and
 * joinCategories strings the results together. The preference helpers store the last activity
 * count, a storage size in bytes and a hashed user id. getStorageBucketLabel reads the stored size
 * back and sorts it into a size range using findBucket and the byte conversions.
 */
package org.solrefen.mycpd.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.utils.AppUtils;

public class ActivityStats {

    /**
     * Both tables are built on first use with strings resolved from the context given at that
     * moment. They are then reused for the rest of the process, and nothing rebuilds them.
     */
    static LabelMap typeLabels;
    static LabelMap domainLabels;

    /**
     * Looks the given text up among the localized domain labels and returns its alias, or null
     * when it matches none.
     */
    public static String getDomainLabel(Context context, String domainId){
        return getDomainLabels(context).lookup(domainId);
    }

    public static String getCpdTypeLabel(Context context, String typeLabelAlias) {
        String alias = getTypeLabels(context).lookup(typeLabelAlias);

        // Text that matches no registered type label is reported as "custom" instead of null.
        if (alias == null) {
            alias = "custom";
        }

        return alias;
    }

    public static LabelMap getDomainLabels(Context context) {
        if (domainLabels == null) {
            domainLabels = new LabelMap(context);

            domainLabels.register(R.string.knowledge_skills_and_performance, "knowledge_skills_and_performance");
            domainLabels.register(R.string.safety_and_quality, "safety_and_quality");
            domainLabels.register(R.string.communication_partnership_and_teamwork, "communication_partnership_and_teamwork");
            domainLabels.register(R.string.maintaining_trust, "maintaining_trust");
        }

        return domainLabels;

    }

    public static LabelMap getTypeLabels(Context context) {
        if (typeLabels == null) {
            typeLabels = new LabelMap(context);

            typeLabels.register(R.string.patient_feedback, "patient_feedback");
            typeLabels.register(R.string.learning_from_colleagues_and_peers, "learning_from_colleagues_and_peers");
            typeLabels.register(R.string.personal_reflection, "personal_reflection");
            typeLabels.register(R.string.academic_activities, "academic_activities");
            typeLabels.register(R.string.reading, "reading");
            typeLabels.register(R.string.e_learning, "e_learning");
            typeLabels.register(R.string.course, "course");
            typeLabels.register(R.string.conference, "conference");
            typeLabels.register(R.string.meeting, "meeting");
            typeLabels.register(R.string.mentoring, "mentoring");
            typeLabels.register(R.string.management_and_quality_processes, "management_and_quality_processes");
            typeLabels.register(R.string.other, "other");
        }
        return typeLabels;
    }

    public static String describeCategory(Context context, Tag tag) {
        // Tags of any kind other than Domain or CPDType give null, which joinCategories skips.
        if(tag.getKind() == Tag.TagKind.Domain) {
            return getDomainLabel(context, tag.getText());
        } else if(tag.getKind() == Tag.TagKind.CPDType) {
            return getCpdTypeLabel(context, tag.getText());
        } else {
            return null;
        }
    }

    public static String joinCategories(Context context, Tag[] tags, String separator) {
        StringBuilder builder = new StringBuilder();

        for (Tag tag : tags) {
            String name = describeCategory(context, tag);

            if (name != null) {
                // The separator goes in only before the second and later names. Skipped tags
                // therefore leave no doubled, leading or trailing separator: a domain tag, an
                // unrecognised tag and a type tag give two labels with one separator between them.
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(name);
            }
        }
        return builder.toString();
    }

    // Maps localized labels back to their stable aliases
    private static class LabelMap {
        private final Context context;
        /**
         * Keys are the localized strings and values are the aliases, so lookup must be given label
         * text. Registering two resources whose text is the same keeps only the later alias.
         */
        private final Map<String,String> labels = new HashMap<>();

        public LabelMap(Context labelContext) {
            context = labelContext;
        }

        public String lookup(String alias) {
            return labels.get(alias);
        }

        public void register(int labelLookupId, String labelAlias) {
            String label = context.getString(labelLookupId);
            labels.put(label, labelAlias);
        }
    }

    public static String boolToString(boolean b) {
        return b ? "true" : "false";
    }

    /**
     * The multiplication is done in long, and inputs above Long.MAX_VALUE / 1024 wrap around.
     */
    public static long kbToBytes(long kb) {
        return kb * 1024L;
    }

    public static String getLastActivityCountText(Context c) {
        SharedPreferences p = AppUtils.getDefaultPrefs(c);
        // Falls back to 0, so the text is "0" before any count has been saved.
        long count = p.getLong("LastActivityCount", 0);
        return "" + count;
    }

    public static void setLastActivityCount(Context c, long activityCount) {
        SharedPreferences p = AppUtils.getDefaultPrefs(c);
        p.edit().putLong("LastActivityCount", activityCount).apply();
    }

    public static void setLastStorageCount(Context c, Long bytes) {
        SharedPreferences p = AppUtils.getDefaultPrefs(c);
        // A null size removes the key, so getStorageBucketLabel then reads its default of 0.
        if (bytes != null) {
            p.edit().putLong("KeyLastStorageCount", bytes).apply();
        } else {
            p.edit().remove("KeyLastStorageCount").apply();
        }
    }

    public static void setLastUserHashed(Context c, String userId) {
        // Only the hash from AppUtils.hashSingle is kept. getLastUserHashed returns an empty
        // string until this has run.
        String hashed = AppUtils.hashSingle(userId);

        SharedPreferences p = AppUtils.getDefaultPrefs(c);
        p.edit().putString("KeyLastUserHashed", hashed).apply();
    }

    public static String getLastUserHashed(Context c) {
        SharedPreferences p = AppUtils.getDefaultPrefs(c);
        return p.getString("KeyLastUserHashed", "");
    }

    public static long mbToBytes(long mb) {
        return kbToBytes(mb * 1024L);
    }

    public static long gbToBytes(long gb) {
        return mbToBytes(gb * 1024L);
    }

    /**
     * Returns the label of the first bucket whose cap is strictly greater than val, so buckets
     * must be in ascending cap order. A value at or above every cap gets defaultLabel.
     */
    public static String findBucket(long val, List<Pair<Long, String>> buckets, String defaultLabel) {
        for (Pair<Long, String> bucket : buckets) {
            if (val < bucket.first) {
                return bucket.second;
            }
        }

        return defaultLabel;
    }

    public static Pair<Long, String> makeBucket(Long cap, String label) {
        return new Pair<>(cap, label);
    }

    public static String getStorageBucketLabel(Context c) {
        // This is 1048576 bytes.
        long mb = mbToBytes(1);

        SharedPreferences p = AppUtils.getDefaultPrefs(c);
        // A missing key reads as 0, which falls in the lowest range.
        long storageUsage = p.getLong("KeyLastStorageCount", 0);

        List<Pair<Long, String>> buckets = new ArrayList<>();
        // The caps in bytes are 524288000, 1073741824, 1598029824 and 2147483648. A stored 700MB
        // (734003200) is not below the first cap but is below the second, giving "500MB - 1GB".
        // Exactly 500MB also lands there, because the test is strict.
        buckets.add(makeBucket(500 * mb, "0 - 500MB"));
        buckets.add(makeBucket(gbToBytes(1), "500MB - 1GB"));
        buckets.add(makeBucket(gbToBytes(1) + (500 * mb), "1GB - 1.5GB"));
        buckets.add(makeBucket(gbToBytes(2), "1.5GB - 2GB"));

        return findBucket(storageUsage, buckets, "2GB+");
    }
}
