package org.solrefen.mycpd.network.responses;

/**
 * Model for the terms
 */
@SuppressWarnings("unused")
public class TermsResponse {
    public String version;
    /**
     * Terms text, paired with version above.
     */
    public String terms;

}
