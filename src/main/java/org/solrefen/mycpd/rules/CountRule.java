package org.solrefen.mycpd.rules;

import org.solrefen.mycpd.rules.api.ReminderData;

/**
 * Tests whether the reminder's count is above zero.
 */
public class CountRule extends BooleanRule {

    private CountRule(boolean negative) {
        super(negative);
    }

    /**
     * Matches reminders whose count is above zero.
     */
    public static CountRule ofTrue() {
        return new CountRule(true);
    }

    /**
     * Matches reminders whose count is zero or below.
     */
    public static CountRule ofFalse() {
        return new CountRule(false);
    }

    public boolean isNegative() {
        return isNegated();
    }

    @Override
    public boolean evaluate(ReminderData reminder) {
        return reminder.getCredits() > 0;
    }
}
