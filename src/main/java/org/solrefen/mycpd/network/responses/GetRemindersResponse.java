package org.solrefen.mycpd.network.responses;

import java.util.List;

import org.solrefen.mycpd.models.Reminder;

/**
 * Model for the GET response of the list of reminders set on the account.
 */
@SuppressWarnings("unused")
public class GetRemindersResponse {

    /**
     * All reminders on the account, as returned by the server.
     */
    public List<Reminder> reminders;

}
