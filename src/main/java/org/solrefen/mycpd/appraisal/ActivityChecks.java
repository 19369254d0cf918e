package org.solrefen.mycpd.appraisal;

import org.solrefen.mycpd.rules.api.ReminderData;

public class ActivityChecks {

    /**
     * Steps and learned text must both be non-null and non-empty. Text made only of whitespace still
     * passes.
     */
    public static boolean hasRequiredFields(ReminderData activity) {

        return (activity.getSteps() != null && activity.getSteps().length() > 0 &&
                        (activity.getLearned() != null && activity.getLearned().length() > 0));
    }

    /**
     * Also requires a non-empty effects text.
     */
    public static boolean hasAllFields(ReminderData activity) {
        return hasRequiredFields(activity) &&
                (activity.getEffects() != null && activity.getEffects().length() > 0);
    }

}
