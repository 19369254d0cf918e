/*
 * Combines rules so a reminder matches when any added rule matches, stopping at the first match;
 * with no rules added it never matches.
 */
package org.solrefen.mycpd.rules;

import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Rule;

public class OrRule implements Rule {

    private List<Rule> rules = new ArrayList<>();

    public OrRule addRule(Rule rule) {
        if (rule != null) {
            rules.add(rule);
        }
        return this;
    }

    @Override
    public boolean matches(ReminderData reminder) {
        for (Rule rule : rules) {
            if (rule.matches(reminder)) {
                return true;
            }
        }
        return false;
    }
}
