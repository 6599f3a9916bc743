/*
 * Pins the timing rules kept in shared preferences: when ads become due, how main-screen launches
 * are counted, how often the support-us prompt returns, when a purchase is rechecked and when a
 * stored OAuth token counts as expired. All tests work on the one preferences object of the
 * Robolectric application. Launches are simulated by starting the message list through
 * MainScreenTest.start, then calling Ads.checkToInitAds again on the same activity. idle drains
 * the main looper after these calls so dialogs and banner changes are visible to the assertions.
 */
package drabevio;

import static drabevio.MainScreenTest.adsDue;
import static drabevio.MainScreenTest.idle;
import static drabevio.MainScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    /**
     * One day in milliseconds, the unit of System.currentTimeMillis: 24 * 3600 * 1000 =
     * 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = App.getPref(ctx);

    @Test
    public void adsAreDueAfterTheLaunchLimitOrTheDayLimit() {
        // With nothing stored yet, ads already count as due for these arguments.
        assertTrue(App.isTimeToShowAds(pref, 0, 20));
        App.updateCountLaunches(pref); // the first launch starts the count
        assertEquals(1, pref.getLong(App.key_run_count, 0));
        // Runs launches 2 through 19, so the count is 19 when the next assertion finds ads not yet
        // due; the twentieth launch then makes them due.
        for (int launch = 2; launch < 20; launch++) {
            App.updateCountLaunches(pref);
        }
        assertFalse(App.isTimeToShowAds(pref, 1, 20));
        App.updateCountLaunches(pref);
        assertTrue(App.isTimeToShowAds(pref, 1, 20));

        // Resetting the count to 1 and moving the first run two days back shows that the day limit
        // alone makes ads due.
        pref.edit().putLong(App.key_run_count, 1).putLong(App.key_first_run, System.currentTimeMillis() - 2 * DAY).commit();
        assertTrue(App.isTimeToShowAds(pref, 1, 20));
        // A first-run time in the future does not hold ads back either.
        pref.edit().putLong(App.key_first_run, System.currentTimeMillis() + DAY).commit(); // clock turned back
        assertTrue(App.isTimeToShowAds(pref, 1, 20));
    }

    @Test
    public void mainScreenLaunchesAreCountedUntilTheTwentiethShowsAds() {
        // Together with the loop below this reaches launch 19, one short of the limit, so neither
        // the banner nor a dialog is shown yet.
        DrawerActivity main = start(); // launch 1
        for (int launch = 2; launch < 20; launch++) {
            Ads.checkToInitAds(main, main.getBanner(), pref);
        }
        idle();
        assertEquals(View.GONE, main.getBanner().getVisibility());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        Ads.checkToInitAds(main, main.getBanner(), pref); // launch 20
        idle();
        // The banner and the support-us prompt appear together on the twentieth launch.
        assertEquals(View.VISIBLE, main.getBanner().getVisibility());
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // the support-us prompt
        Ads.checkToInitAds(main, main.getBanner(), pref);
        assertEquals(20, pref.getLong(App.key_run_count, 0)); // not counted while both ads run
    }

    @Test
    public void supportUsPromptComesEveryTwentyLaunchesOrDayUntilRefused() {
        // Ads are due before the first launch, so launch 1 already shows the prompt.
        adsDue(pref);
        DrawerActivity main = start(); // launch 1: prompt
        // Launches 2 through 20 add no prompt; launch 21, twenty after the first, brings the
        // second one.
        for (int launch = 2; launch <= 20; launch++) {
            Ads.checkToInitAds(main, main.getBanner(), pref);
        }
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Ads.checkToInitAds(main, main.getBanner(), pref); // launch 21
        idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // Moving the prompt's own first-run time two days back brings it back without any further
        // count of launches.
        pref.edit().putLong(Ads.key_first_run, System.currentTimeMillis() - 2 * DAY).commit();
        Ads.checkToInitAds(main, main.getBanner(), pref);
        idle();
        assertEquals(3, ShadowDialog.getShownDialogs().size());

        // Once the user refused, neither limit brings the prompt back: the count stays at 3
        // although the day limit has passed again.
        pref.edit().putBoolean(Ads.key_user_rejected, true)
                .putLong(Ads.key_first_run, System.currentTimeMillis() - 2 * DAY).commit();
        Ads.checkToInitAds(main, main.getBanner(), pref);
        idle();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void purchaseIsRecheckedAfterSeventyLaunchesOrSevenDays() {
        // With the purchase flag set, launches 2 through 70 keep the flag and leave the banner
        // hidden.
        pref.edit().putBoolean(App.KEY_APP_PURCHASED, true).commit();
        DrawerActivity main = start(); // launch 1 starts the window
        for (int launch = 2; launch <= 70; launch++) {
            Ads.checkToInitAds(main, main.getBanner(), pref);
        }
        idle();
        assertTrue(pref.getBoolean(App.KEY_APP_PURCHASED, false));
        assertEquals(View.GONE, main.getBanner().getVisibility());

        Ads.checkToInitAds(main, main.getBanner(), pref); // launch 71: the billing answers unpaid
        idle();
        assertFalse(pref.getBoolean(App.KEY_APP_PURCHASED, true));

        // Moving the post-purchase first run eight days back, past seven, triggers the recheck
        // without further launches, and it clears the flag again.
        pref.edit().putBoolean(App.KEY_APP_PURCHASED, true)
                .putLong(Ads.key_first_run_after_purchase, System.currentTimeMillis() - 8 * DAY).commit();
        Ads.checkToInitAds(main, main.getBanner(), pref);
        idle();
        assertFalse(pref.getBoolean(App.KEY_APP_PURCHASED, true));
    }

    @Test
    public void tokenCountsAsExpiredFiveMinutesEarlyAndIsServedFromStorageWhileValid() {
        // Expiry times are in seconds, so the current time is converted before the offsets are
        // added.
        long now = System.currentTimeMillis() / 1000L;
        // A token expiring within 300 seconds counts as expired: 299 seconds ahead is expired, 301
        // is not.
        assertTrue(App.isExpiredToken(now + 299));
        assertFalse(App.isExpiredToken(now + 301));

        // A 3600-second lifetime is well past the 300-second margin, so the stored access token is
        // returned as is.
        App.setTokenForAccount(ctx, "ann@outlook.com", "at-ann", "rt-ann", 3600, App.TYPE_MICROSOFT);
        assertTrue(App.isOauthAuthorized(ctx, "ann@outlook.com"));
        assertEquals("at-ann", App.getTokenForAccount(ctx, "ann@outlook.com", null));

        // 200 seconds falls inside the 300-second margin, so this token is already expired when it
        // is stored.
        App.setTokenForAccount(ctx, "bob@example.com", "at-bob", "rt-bob", 200, App.TYPE_NONE);
        assertFalse(App.isOauthAuthorized(ctx, "bob@example.com"));
        assertNull(App.getTokenForAccount(ctx, "bob@example.com", null)); // expired, no refresh for its type
        // An address with no stored token is never authorized.
        assertFalse(App.isOauthAuthorized(ctx, "nobody@example.com"));
    }
}
