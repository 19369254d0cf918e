/*
 * Keeps a lowercased search string and checks it against four text fields of a reminder, filling
 * one shared list again on each call.
 */
package org.solrefen.mycpd.rules;

import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Rule;

/**
 * Matches reminders whose title, effects, learned or steps text contain the search text,
 * ignoring case.
 */
public class TextRule implements Rule {

    private final String searchText;

    List<String> fields = new ArrayList<>();

    /**
     * searchText must not be null; it is lowercased once so that matches only has to lowercase the
     * fields.
     */
    public TextRule(String searchText) {
        this.searchText = searchText.toLowerCase();
    }

    public String getSearchText() {
        return searchText;
    }

    @Override
    public boolean matches(ReminderData reminder) {
        // An empty search string matches every reminder.
        if (searchText == null || searchText.length() == 0) {
            return true;
        }
        // The list is shared by all calls on this instance, so calls must not run at the same
        // time.
        fields.clear();
        fields.add(reminder.getTitle());
        fields.add(reminder.getEffects());
        fields.add(reminder.getLearned());
        fields.add(reminder.getSteps());

        for (String s : fields) {
            if (s != null && s.toLowerCase().contains(searchText)) {
                return true;
            }
        }
        return false;
    }
}
