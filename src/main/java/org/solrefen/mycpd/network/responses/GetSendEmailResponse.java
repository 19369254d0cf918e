package org.solrefen.mycpd.network.responses;

/**
 * Model for the GET response of the email notification setting.
 */
@SuppressWarnings("unused")
public class GetSendEmailResponse {
    /**
     * Whether the account currently receives email notifications.
     */
    public boolean sendEmails;
}
