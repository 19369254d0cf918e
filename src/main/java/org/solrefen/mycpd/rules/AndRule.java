/*
 * Combines rules so a reminder matches only when every added rule matches; checking stops at the
 * first rule that fails, and with no rules added every reminder matches.
 */
package org.solrefen.mycpd.rules;

import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Rule;

public class AndRule implements Rule {

    private List<Rule> rules = new ArrayList<>();

    public AndRule addRule(Rule rule) {
        if (rule != null) {
            rules.add(rule);
        }
        return this;
    }

    @Override
    public boolean matches(ReminderData reminder) {
        for (Rule rule : rules) {
            if (!rule.matches(reminder)) {
                return false;
            }
        }
        return true;
    }
}
