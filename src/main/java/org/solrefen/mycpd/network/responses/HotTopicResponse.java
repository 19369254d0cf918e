package org.solrefen.mycpd.network.responses;

/**
 * Model for the success of downloading a hot topic.
 */
@SuppressWarnings("unused")
public class HotTopicResponse {
    /**
     * Whether the hot topic download succeeded.
     */
    public boolean success;

}
