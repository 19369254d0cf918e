package org.solrefen.mycpd.network.responses;

/**
 * Model for a user login response from the server.
 */
@SuppressWarnings("unused")
public class LoginResponse {
    public boolean success;
    /**
     * Token that later calls send as the sessionToken query parameter.
     */
    public String sessionToken;
    public String userId;
    public String version;
    /**
     * Terms text, paired with version above.
     */
    public String terms;

}
