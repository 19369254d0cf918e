package org.solrefen.mycpd.models;

import java.util.Date;

/**
 * A reminder set on an activity. Read from the server by Gson and kept locally by ReminderManager.
 */
public class Reminder {
    public String activityId;
    public String message;
    public Date date;
    public boolean sent;
    /**
     * Local only: a delete waiting to be sent to the server.
     */
    public transient boolean deleted;
}
