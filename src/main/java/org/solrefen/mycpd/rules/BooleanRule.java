package org.solrefen.mycpd.rules;

import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Rule;

/**
 * Base for rules built on a single yes/no test. Subclasses supply evaluate and cannot override
 * matches.
 */
public abstract class BooleanRule implements Rule {

    private final boolean expected;

    public BooleanRule(boolean expected) {
        this.expected = expected;
    }

    public final boolean isExpected() {
        return expected;
    }

    public abstract boolean evaluate(ReminderData reminder);

    @Override
    public final boolean matches(ReminderData reminder) {
        // When expected is true the result of evaluate is returned as is; when it is false the
        // result is inverted.
        boolean value = evaluate(reminder);
        return isExpected() ? value : !value;
    }
}
