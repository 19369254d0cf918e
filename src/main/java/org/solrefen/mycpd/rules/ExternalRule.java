/*
 * Matches reminders by whether ActivityChecks.hasRequiredFields accepts them; ofTrue keeps that
 * result, and ofFalse inverts it through BooleanRule.matches.
 */
package org.solrefen.mycpd.rules;

import org.solrefen.mycpd.appraisal.ActivityChecks;
import org.solrefen.mycpd.rules.api.ReminderData;

public class ExternalRule extends BooleanRule {

    private ExternalRule(boolean expected) {
        super(expected);
    }

    public static ExternalRule ofTrue() {
        return new ExternalRule(true);
    }

    public static ExternalRule ofFalse() {
        return new ExternalRule(false);
    }

    @Override
    public boolean evaluate(ReminderData reminder) {
        return ActivityChecks.hasRequiredFields(reminder);
    }
}
