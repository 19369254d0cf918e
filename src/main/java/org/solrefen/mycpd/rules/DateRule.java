/*
 * Builds rules that compare a reminder's date with a fixed date. The factories before and after
 * each return an anonymous subclass. Both subclasses also match when AppUtils.toDateParts gives
 * equal parts for the two dates, so the fixed date's own day counts for both directions.
 */
package org.solrefen.mycpd.rules;

import java.util.Date;

import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Rule;
import org.solrefen.mycpd.utils.AppUtils;

public abstract class DateRule implements Rule {

    private final Date date;

    /**
     * Parts of the fixed date, worked out once in the constructor so that isSameDay only has to
     * convert the reminder's date.
     */
    private final AppUtils.DateParts dateKey;

    private DateRule(Date date) {
        this.date = date;
        this.dateKey = AppUtils.toDateParts(date);
    }

    public static DateRule before(Date date) {
        return new DateRule(date) {
            @Override
            public boolean matches(ReminderData reminder) {
                Date d = reminder.getDate();
                // A reminder without a date matches in either direction.
                if (d == null) {
                    return true;
                }
                return isSameDay(d) || d.before(getDate());
            }
        };
    }

    public static DateRule after(Date date) {
        return new DateRule(date) {
            @Override
            public boolean matches(ReminderData reminder) {
                Date d = reminder.getDate();
                if (d == null) {
                    return true;
                }
                return isSameDay(d) || d.after(getDate());
            }
        };
    }

    public Date getDate() {
        return date;
    }

    protected boolean isSameDay(Date d) {
        return AppUtils.toDateParts(d).equals(dateKey);
    }
}
