package org.solrefen.mycpd.rules;

import org.solrefen.mycpd.rules.api.ReminderData;

/**
 * Tests the reminder's flagged state.
 */
public class FlagRule extends BooleanRule {

    private FlagRule(boolean expected) {
        super(expected);
    }

    /**
     * Matches reminders that are flagged.
     */
    public static FlagRule ofTrue() {
        return new FlagRule(true);
    }

    /**
     * Matches reminders that are not flagged.
     */
    public static FlagRule ofFalse() {
        return new FlagRule(false);
    }

    @Override
    public boolean evaluate(ReminderData reminder) {
        return reminder.isFlagged();
    }
}
