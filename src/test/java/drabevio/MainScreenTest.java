/*
 * Exercises the message list as the drawer-based main screen: its account drawer, its layout below
 * the toolbar, colour themes, the ad banner with its remove-ads menu, and the support-us prompt.
 * start, idle and adsDue are package-visible so AppRulesTest can use them. start creates the main
 * screen and drains the looper, and adsDue writes a first run two days back with a count of one,
 * so ads are due on the next launch. Layout checks compare window rectangles: onScreen gives a
 * view's rectangle, and coverOf walks up the parents looking for a later visible sibling that
 * overlaps it.
 */
package drabevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dratevan.liximail.Account;
import com.dratevan.liximail.K9;
import com.dratevan.liximail.Preferences;
import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.MessageList;
import com.dratevan.liximail.activity.setup.AccountSetupBasics;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import drabevio.activity.ActivityLoginScreen;
import drabevio.utils.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = App.getPref(ctx);

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DrawerActivity start() {
        DrawerActivity main = Robolectric.setupActivity(MessageList.class);
        idle();
        return main;
    }

    /** Ads are due: the first counted launch was two days ago. */
    static void adsDue(SharedPreferences pref) {
        // Two days is 172,800,000 milliseconds, past the one-day limit, and the count of 1 marks a
        // launch as already counted.
        pref.edit().putLong(App.key_first_run, System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)
                .putLong(App.key_run_count, 1).commit();
    }

    /**
     * theme_options is an array of array resources; the index picks one palette, whose entry 0 the
     * tests compare to the toolbar and entry 1 to the status bar. recycle hands the TypedArray
     * back after use.
     */
    private int[] theme(int index) {
        TypedArray options = ctx.getResources().obtainTypedArray(R.array.theme_options);
        int[] colours = ctx.getResources().getIntArray(options.getResourceId(index, 0));
        options.recycle();
        return colours;
    }

    private static int barColour(DrawerActivity act) {
        return ((ColorDrawable) act.findViewById(R.id.drawer_toolbar).getBackground()).getColor();
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        // getLocationInWindow gives the top-left corner in window coordinates, and the width and
        // height complete the rectangle.
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** A shown view that the window draws after the given one and that overlaps it, or null. */
    private static View coverOf(View view) {
        Rect area = onScreen(view);
        // At each level up to the root only siblings after the current child are checked, since by
        // default a ViewGroup draws its children in index order and later ones paint over earlier
        // ones.
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
                View later = parent.getChildAt(i);
                // GONE and INVISIBLE siblings are ignored; Rect.intersects does not count
                // rectangles that only share an edge, so a banner that sits right under the bar is
                // not a cover.
                if (later.getVisibility() == View.VISIBLE && Rect.intersects(area, onScreen(later))) {
                    return later;
                }
            }
        }
        return null;
    }

    private static int statusColour(DrawerActivity act) {
        return ((ColorDrawable) act.getDrawer().getDrawerLayout().getStatusBarBackgroundDrawable()).getColor();
    }

    private static RecyclerView.ViewHolder row(Drawer drawer, IDrawerItem item) {
        // Returns null when the item's row is not bound in the RecyclerView.
        return drawer.getRecyclerView().findViewHolderForAdapterPosition(drawer.getPosition(item));
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerListsLabelAccountsSeparatorAndAnAddRowThatOpensAccountSetupBasics() {
        Preferences prefs = Preferences.getPreferences(ctx);
        // Each description equals the address, so the name and the email views of a row both show
        // it.
        for (String email : new String[]{"ann@gmx.com", "bob@gmx.com"}) {
            Account account = prefs.newAccount();
            account.setEmail(email);
            account.setDescription(email);
            account.save(prefs);
        }
        DrawerActivity main = start();
        Drawer drawer = main.getDrawer();
        List<IDrawerItem> items = drawer.getDrawerItems();
        // The five items are the label, two accounts, the separator and the add row.
        assertEquals(5, items.size());

        assertEquals(main.getString(R.string.drawer_accounts_label),
                ((TextView) row(drawer, items.get(0)).itemView).getText().toString());
        assertEquals(R.id.my_material_drawer_item_profile, items.get(1).getType());
        assertEquals("ann@gmx.com", text(row(drawer, items.get(1)), R.id.material_drawer_email));
        assertEquals("bob@gmx.com", text(row(drawer, items.get(2)), R.id.material_drawer_name));
        assertEquals(R.id.my_material_drawer_item_profile_separator, items.get(3).getType());
        assertTrue(items.get(4) instanceof PrimaryDrawerItem);
        RecyclerView.ViewHolder add = row(drawer, items.get(4));
        assertEquals(main.getString(R.string.drawer_add_account), text(add, R.id.material_drawer_name));

        // Clicking the add row starts AccountSetupBasics.
        add.itemView.performClick();
        assertEquals(AccountSetupBasics.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void homeButtonOpensADrawerThatNoBarCoversAndTheClosedScreenStartsBelowTheBar() {
        Account account = Preferences.getPreferences(ctx).newAccount();
        account.setEmail("ann@gmx.com");
        account.save(Preferences.getPreferences(ctx));
        // With ads due, the banner is shown, so its place below the bar is checked as well.
        adsDue(pref);
        DrawerActivity main = start();
        ViewGroup bar = (ViewGroup) main.findViewById(R.id.drawer_toolbar);
        ViewGroup screen = (ViewGroup) bar.getParent();
        assertEquals(screen, main.getBanner().getParent());
        // Every child after the first starts at or below the bar's bottom edge, and nothing drawn
        // later overlaps it.
        for (int i = 1; i < screen.getChildCount(); i++) {
            assertTrue(onScreen(screen.getChildAt(i)).top >= onScreen(bar).bottom);
            assertNull(coverOf(screen.getChildAt(i)));
        }

        // Clicking the toolbar's ImageButton children, the home button among them, opens the
        // drawer.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        Drawer drawer = main.getDrawer();
        for (int frame = 0; frame < 10; frame++) { // Robolectric draws no frames, so the slide is stepped here
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // computeScroll moves the drawer's slide one step; ten steps of 100 ms make one second
            // of animation.
            drawer.getDrawerLayout().computeScroll();
        }
        assertTrue(drawer.isDrawerOpen());
        for (IDrawerItem item : drawer.getDrawerItems()) {
            View row = row(drawer, item).itemView;
            // Every drawer row starts inside the window and no later sibling covers it, so no bar
            // sits over the open drawer.
            assertTrue(onScreen(row).top >= 0);
            assertNull(coverOf(row));
        }
    }

    @Test
    public void barsTakeTheChosenThemeWhileSetupScreensKeepTheDefault() {
        // Chooses palette index 1 with a custom colour of 0.
        App.setColorTheme(ctx, 0, 1);
        DrawerActivity main = start();
        assertEquals(theme(1)[0], barColour(main));
        assertEquals(theme(1)[1], statusColour(main));
        // The window's own status bar colour is transparent, while the drawer layout paints the
        // themed colour behind it.
        assertEquals(Color.TRANSPARENT, main.getWindow().getStatusBarColor());

        ActivityLoginScreen login = Robolectric.setupActivity(ActivityLoginScreen.class);
        // The login screen keeps the default palette's status colour even though index 1 is
        // chosen.
        assertEquals(theme(App.DEF_COLOR_THEME_INDEX)[1], login.getWindow().getStatusBarColor());
    }

    @Test
    public void colourThemeIsKeptAcrossANewK9() {
        int custom = Color.rgb(0x33, 0x66, 0x99);
        // Saves the theme through App, then resets K9's in-memory copies to the defaults, so only
        // the fresh K9's onCreate can bring the stored values back.
        App.setColorTheme(ctx, custom, 2);
        K9.setIndexColorTheme(App.DEF_COLOR_THEME_INDEX);
        K9.setCustomColorTheme(App.DEF_COLOR_THEME_CUSTOM);

        K9 k9 = new K9();
        // attach is not public, so it is called through reflection to give the new K9 a base
        // context before onCreate.
        ReflectionHelpers.callInstanceMethod(Application.class, k9, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        k9.onCreate();
        assertEquals(2, App.getIndexColorTheme());
        assertEquals(custom, App.getCustomColorTheme());

        DrawerActivity main = start();
        assertEquals(custom, barColour(main));
        // The status colour is derived from the custom colour through StatusBar.adjustDark.
        assertEquals(StatusBar.adjustDark(custom), statusColour(main));
    }

    @Test
    public void bannerAndRemoveAdsMenuShowWhenAdsAreDueAndTheMenuAnswersUnpaid() {
        adsDue(pref);
        DrawerActivity main = start();
        assertEquals(View.VISIBLE, main.getBanner().getVisibility());
        assertNotNull(main.getBanner().getAdListener());

        RoboMenu menu = new RoboMenu(main);
        // The menu is inflated into a RoboMenu so the remove-ads item can be read and selected
        // without a real action bar.
        main.onCreateOptionsMenu(menu);
        MenuItem removeAds = menu.findItem(R.id.drawer_menu_purchase);
        assertEquals("Remove Ads Forever", removeAds.getTitle().toString());
        assertTrue(removeAds.isVisible());

        // Clearing toasts first ensures the toast checked below comes from this selection.
        ShadowToast.reset();
        // Selecting the item is handled; the attempt ends with the purchase error toast, the flag
        // false and the banner still visible.
        assertTrue(main.onOptionsItemSelected(removeAds));
        idle();
        assertEquals(main.getString(R.string.error_purchase_item), ShadowToast.getTextOfLatestToast());
        assertFalse(pref.getBoolean(App.KEY_APP_PURCHASED, true));
        assertEquals(View.VISIBLE, main.getBanner().getVisibility());
    }

    /**
     * Reads the latest alert, checks that it is shown and that the button has the expected label,
     * then returns the button for clicking.
     */
    private static Button button(int which, String label) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        Button button = prompt.getButton(which);
        assertEquals(label, button.getText().toString());
        return button;
    }

    @Test
    public void supportUsPromptLaterBuyNowAndNoThanks() {
        adsDue(pref);
        DrawerActivity main = start(); // the first launch with ads offers the purchase
        assertEquals(main.getString(R.string.support_us),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Showing the prompt also records that the purchase item was checked.
        assertTrue(pref.getBoolean(Purchase.KEY_ITEM_WAS_CHECKED, false));

        ShadowToast.reset();
        // Later closes the prompt with no toast and stores no refusal.
        button(AlertDialog.BUTTON_NEUTRAL, main.getString(R.string.later)).performClick();
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertFalse(pref.contains(Ads.key_user_rejected));

        // Calling checkIfWasPurchased with true shows the prompt again, so the next button can be
        // tried.
        Purchase.checkIfWasPurchased(pref, true, main);
        idle();
        // Buy now sits on the negative button; the failed purchase shows the error toast and still
        // stores no refusal.
        button(AlertDialog.BUTTON_NEGATIVE, main.getString(R.string.buy_now)).performClick();
        idle();
        assertEquals(main.getString(R.string.error_purchase_item), ShadowToast.getTextOfLatestToast());
        assertFalse(pref.contains(Ads.key_user_rejected));

        Purchase.checkIfWasPurchased(pref, true, main);
        idle();
        // No thanks sits on the positive button and is the only choice that stores the refusal.
        button(AlertDialog.BUTTON_POSITIVE, main.getString(R.string.no_txs)).performClick();
        idle();
        assertTrue(pref.getBoolean(Ads.key_user_rejected, false));
    }
}
