/*
 * Works out a screen's three bar colors and can apply them. The palette comes either from the
 * theme_options resource table, picked by the app's theme index, or, when a custom color is set,
 * from that color plus a darker shade made by adjustDark. Splash, login and account setup screens
 * are forced to the app defaults. changeColor also paints the action bar and, on Lollipop and
 * later, the status bar, while getColor only computes the same triple. Both return {header,
 * status, counter} in the order named by the INDEX_OF_ constants.
 */
package drabevio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import drabevio.activity.ActivityLoginScreen;

import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.MessageList;
import com.dratevan.liximail.activity.SplashActivity;
import com.dratevan.liximail.activity.setup.AccountSetupAccountType;
import com.dratevan.liximail.activity.setup.AccountSetupBasics;
import com.dratevan.liximail.activity.setup.AccountSetupCheckSettings;
import com.dratevan.liximail.activity.setup.AccountSetupIncoming;
import com.dratevan.liximail.activity.setup.AccountSetupNames;
import com.dratevan.liximail.activity.setup.AccountSetupOptions;
import com.dratevan.liximail.activity.setup.AccountSetupOutgoing;

public class StatusBar {
    /**
     * Positions in the arrays returned by changeColor and getColor: 0 is the action bar color, 1
     * the status bar color, 2 the counter toolbar color.
     */
    public static final int INDEX_OF_THEME = 0;
    public static final int INDEX_OF_STATUS_BAR = 1;
    public static final int INDEX_OF_COUNTER_TOOLBAR = 2;

    /**
     * Any of w, b and bcompat may be null; a missing one is fetched from act, and if the activity
     * still has no action bar its background is left unchanged. Theme settings are read from App
     * on each call.
     */
    public static int[] changeColor(Activity act, Window w, ActionBar b, android.support.v7.app.ActionBar bcompat) {
        int toolbar;
        int head;
        int toolbarCounter;
        int status;
        int themeIndex = App.getIndexColorTheme();
        int customColor = App.getCustomColorTheme();
        if (isDefaultActivity(act)) {
            // setup and login screens always use the default theme
            themeIndex = App.DEF_COLOR_THEME_INDEX;
            customColor = App.DEF_COLOR_THEME_CUSTOM;
        }

        // A custom color of 0 means none is set, so the theme table is used; a fully transparent
        // black therefore can't act as a custom color.
        if (customColor == 0) {
            Resources res = act.getResources();
            // theme_options holds one resource ID per theme, each pointing to an int array laid
            // out as {action bar, status bar, counter}. Every row is loaded though only the row at
            // themeIndex is read, and a themeIndex at or past the row count throws
            // ArrayIndexOutOfBoundsException.
            TypedArray resArray = res.obtainTypedArray(R.array.theme_options);
            int numOptions = resArray.length();
            int[][] array = new int[numOptions][];
            for (int i = 0; i < array.length; i++) {
                int id = resArray.getResourceId(i, 0);
                array[i] = res.getIntArray(id);
            }
            // The TypedArray goes back to the resource pool once the IDs have been read from it.
            resArray.recycle();

            status = array[themeIndex][1];
            head = toolbar = array[themeIndex][0];
            toolbarCounter = array[themeIndex][2];
        } else {
            head = toolbar = customColor;
            // With a custom color the status bar and counter share one darker shade, e.g. 0x3366CC
            // gives 0x1548AE (51, 102, 204 become 21, 72, 174).
            status = toolbarCounter = adjustDark(toolbar);
        }


        // AppCompat screens get the support action bar and other activities the platform one; only
        // the header color is applied to it.
        if (act instanceof AppCompatActivity) {
            if (bcompat == null) {
                bcompat = ((AppCompatActivity) act).getSupportActionBar();
            }
            if (bcompat != null) {
                bcompat.setBackgroundDrawable(new ColorDrawable(head));
            }
        } else if (act instanceof Activity) {
            if (b == null) {
                b = act.getActionBar();
            }
            if (b != null) {
                b.setBackgroundDrawable(new ColorDrawable(head));
            }
        }

        // Window status bar colors need API 21; on older devices only the action bar changes,
        // though the returned array still carries the status color.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (w == null) {
                w = act.getWindow();
            }
            if (act instanceof DrawerActivity) {
                //this is necessary so the color is overlapped over the statusbar
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                ((DrawerActivity) act).getDrawer().getDrawerLayout().setStatusBarBackground(new ColorDrawable(status));
                // The window's own status bar is made fully transparent so that the DrawerLayout's
                // status bar background, set just above, is the color seen.
                w.setStatusBarColor(Color.argb(0, 0, 0, 0));
            } else if (act instanceof MessageList) {
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(status);
            } else {
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(status);
            }
        }
        return new int[]{head, status, toolbarCounter};
    }

    /**
     * True for splash, login and account setup screens, which always use the default theme and
     * ignore any custom color.
     */
    static boolean isDefaultActivity(Activity act) {
        return act instanceof ActivityLoginScreen
                || act instanceof AccountSetupCheckSettings
                || act instanceof AccountSetupBasics
                || act instanceof AccountSetupNames
                || act instanceof AccountSetupAccountType
                || act instanceof AccountSetupIncoming
                || act instanceof AccountSetupOutgoing
                || act instanceof AccountSetupOptions
                || act instanceof SplashActivity;
    }


    /**
     * Makes the same color choice as changeColor without touching the action bar or window, for
     * callers that only need the values.
     */
    public static int[] getColor(Activity act) {
        int toolbar;
        int head;
        int toolbarCounter;
        int status;
        int themeIndex = App.getIndexColorTheme();
        int customColor = App.getCustomColorTheme();
        if (isDefaultActivity(act)) {
            // setup and login screens always use the default theme
            themeIndex = App.DEF_COLOR_THEME_INDEX;
            customColor = App.DEF_COLOR_THEME_CUSTOM;
        }

        if (customColor == 0) {
            Resources res = act.getResources();
            TypedArray resArray = res.obtainTypedArray(R.array.theme_options);
            int numOptions = resArray.length();
            int[][] array = new int[numOptions][];
            for (int i = 0; i < array.length; i++) {
                int id = resArray.getResourceId(i, 0);
                array[i] = res.getIntArray(id);
            }
            resArray.recycle();

            status = array[themeIndex][1];
            head = toolbar = array[themeIndex][0];
            toolbarCounter = array[themeIndex][2];
        } else {
            head = toolbar = customColor;
            status = toolbarCounter = adjustDark(toolbar);
        }
        return new int[]{head, status, toolbarCounter};
    }

    /**
     * Recomputes the whole palette, including the resource table read, just to return the counter
     * color.
     */
    public static int getColorToolBarCounter(Activity act) {
        return getColor(act)[INDEX_OF_COUNTER_TOOLBAR];
    }

    /**
     * Darkens by subtracting 30 from each channel and clamping at 0, so a channel of 20 becomes 0.
     * The result is always opaque because Color.rgb sets alpha to 255, whatever alpha the input
     * had.
     */
    public static int adjustDark(int c) {
        int red = Color.red(c);
        int green = Color.green(c);
        int blue = Color.blue(c);
        red -= 30;
        green -= 30;
        blue -= 30;
        red = red < 0 ? 0 : red;
        green = green < 0 ? 0 : green;
        blue = blue < 0 ? 0 : blue;
        return Color.rgb(red, green, blue);
    }

    public static int adjustTransp(int c) {
        int red = Color.red(c);
        int green = Color.green(c);
        int blue = Color.blue(c);
        // Alpha 100 of 255 leaves the color about 39% opaque; the input's own alpha is discarded
        // and its RGB kept.
        int transp = 100;
        return Color.argb(transp, red, green, blue);
    }

}
