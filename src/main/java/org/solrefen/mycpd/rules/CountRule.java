package org.solrefen.mycpd.rules;

import org.solrefen.mycpd.rules.api.ReminderData;

/**
 * Tests whether the reminder's credits are above zero.
 */
public class CountRule extends BooleanRule {

    private CountRule(boolean expected) {
        super(expected);
    }

    /**
     * Matches reminders whose credits are above zero.
     */
    public static CountRule ofTrue() {
        return new CountRule(true);
    }

    /**
     * Matches reminders whose credits are zero or below.
     */
    public static CountRule ofFalse() {
        return new CountRule(false);
    }

    @Override
    public boolean evaluate(ReminderData reminder) {
        return reminder.getCredits() > 0;
    }
}
