package com.dratevan.liximail.mail.oauth;

public interface OAuth2TokenProvider {

    /**
     * Returns the access token for the user name (the e-mail address), or null if there is none.
     * It may wait up to timeoutMillis, e.g. for a refresh.
     */
    String getToken(String username, long timeoutMillis);
}
