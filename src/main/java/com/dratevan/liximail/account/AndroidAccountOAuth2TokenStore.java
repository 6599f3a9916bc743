package com.dratevan.liximail.account;

import com.dratevan.liximail.Globals;
import com.dratevan.liximail.mail.oauth.OAuth2TokenProvider;

import java.util.HashMap;
import java.util.Map;

import drabevio.App;

/**
 * Gives the mail layer the OAuth2 token of an account: the one handed over by
 * App.setTokenForAccount while it is valid, else the stored one through App.getTokenForAccount,
 * which refreshes an expired token (a network call: not on the main thread).
 */
public class AndroidAccountOAuth2TokenStore implements OAuth2TokenProvider {

    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, Long> timesExpire = new HashMap<String, Long>();

    /**
     * @param timeExpire seconds since the epoch
     */
    public synchronized void addAsyncAccountCredentials(String email, String token, long timeExpire) {
        tokens.put(email, token);
        timesExpire.put(email, timeExpire);
    }

    @Override
    public String getToken(String username, long timeoutMillis) {
        synchronized (this) {
            String token = tokens.get(username);
            if (token != null && !App.isExpiredToken(timesExpire.get(username))) {
                return token;
            }
        }
        return App.getTokenForAccount(Globals.getContext(), username, null);
    }
}
