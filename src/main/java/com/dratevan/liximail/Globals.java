package com.dratevan.liximail;

import android.content.Context;

import com.dratevan.liximail.mail.oauth.OAuth2TokenProvider;

/**
 * What the app sets up once at start (K9.onCreate) for code that has no context of its own.
 */
public class Globals {
    private static Context context;
    private static OAuth2TokenProvider oAuth2TokenProvider;

    public static void setContext(Context context) {
        Globals.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static void setOAuth2TokenProvider(OAuth2TokenProvider oAuth2TokenProvider) {
        Globals.oAuth2TokenProvider = oAuth2TokenProvider;
    }

    public static OAuth2TokenProvider getOAuth2TokenProvider() {
        return oAuth2TokenProvider;
    }
}
