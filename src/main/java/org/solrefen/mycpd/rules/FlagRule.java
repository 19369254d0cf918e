package org.solrefen.mycpd.rules;

import org.solrefen.mycpd.rules.api.ReminderData;

/**
 * Tests the reminder's done flag.
 */
public class FlagRule extends BooleanRule {

    private FlagRule(boolean negative) {
        super(negative);
    }

    /**
     * Matches reminders that are done.
     */
    public static FlagRule ofTrue() {
        return new FlagRule(true);
    }

    /**
     * Matches reminders that are not done.
     */
    public static FlagRule ofFalse() {
        return new FlagRule(false);
    }

    public boolean isNegative() {
        return isNegated();
    }

    @Override
    public boolean evaluate(ReminderData reminder) {
        return reminder.isFlagged();
    }
}
