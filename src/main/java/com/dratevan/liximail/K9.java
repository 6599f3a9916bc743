/*
 * On application start, stores the application context and a token store in Globals. It then reads
 * the two colour-theme ints from the Preferences storage into static fields, which other code
 * reads and changes through the static accessors.
 */
package com.dratevan.liximail;

import android.app.Application;
import android.content.SharedPreferences;

import com.dratevan.liximail.account.AndroidAccountOAuth2TokenStore;

import drabevio.App;

/**
 * The Application: loads the colour theme stored by App.setColorTheme and sets up Globals.
 */
public class K9 extends Application {

    public static boolean DEBUG = false;

    private static int indexColorTheme = App.DEF_COLOR_THEME_INDEX;
    private static int customColorTheme = App.DEF_COLOR_THEME_CUSTOM;

    @Override
    public void onCreate() {
        super.onCreate();

        Globals.setContext(this);
        Globals.setOAuth2TokenProvider(new AndroidAccountOAuth2TokenStore());

        SharedPreferences storage = Preferences.getPreferences(this).getStorage();
        // The keys are App's constants, so values that App saved are read back here. Each falls
        // back to the App default when it was never stored.
        setIndexColorTheme(storage.getInt(App.KEY_COLOR_THEME_INDEX, App.DEF_COLOR_THEME_INDEX));
        setCustomColorTheme(storage.getInt(App.KEY_COLOR_THEME_CUSTOM, App.DEF_COLOR_THEME_CUSTOM));
    }

    public static int getIndexColorTheme() {
        return indexColorTheme;
    }

    public static void setIndexColorTheme(int colorThemeIndex) {
        indexColorTheme = colorThemeIndex;
    }

    public static int getCustomColorTheme() {
        return customColorTheme;
    }

    public static void setCustomColorTheme(int colorThemeCustom) {
        customColorTheme = colorThemeCustom;
    }
}
