/*
 * Single test of a reminder, implemented by each rule class and combined by AndRule and OrRule.
 */
package org.solrefen.mycpd.rules.api;

public interface Rule {

    boolean matches(ReminderData reminder);
}
