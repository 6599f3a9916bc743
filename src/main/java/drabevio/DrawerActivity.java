/*
 * Builds the account drawer once in onCreate from the accounts saved at that moment, and sends
 * taps on the add-account row to the setup screen. The activity also serves as the
 * Ads.PurchaseAble host: the ads and billing code read its banner and interstitial, and call back
 * to show or hide the purchase item and to record the purchase. The item's wanted visibility is
 * kept in a field, so a call made before the menu exists still takes effect.
 */
package drabevio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import drabevio.utils.Purchase;

import billing.IabHelper;

import com.dratevan.liximail.Account;
import com.dratevan.liximail.Preferences;
import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.setup.AccountSetupBasics;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/**
 * Screen with the account drawer (a label, one row per saved account, a separator and an "add
 * account" row), a banner and the "Remove Ads Forever" menu item.
 */
public class DrawerActivity extends AppCompatActivity implements Ads.PurchaseAble {

    /**
     * The billing helper of the running purchase or check; Purchase replaces and releases it.
     */
    public IabHelper mPurchaseHelper;

    /**
     * Built from the accounts present at creation; an account added later shows only after the
     * activity is created again.
     */
    private Drawer mDrawer;
    private AdView mBanner;
    private InterstitialAd mInterstitial;
    private MenuItem mMenuPurchase;
    /**
     * Wanted visibility of the purchase item, kept because setMenuPurchase can run before
     * onCreateOptionsMenu has created the item.
     */
    private boolean mShowMenuPurchase = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        mBanner = (AdView) findViewById(R.id.drawer_banner);
        Toolbar toolbar = (Toolbar) findViewById(R.id.drawer_toolbar);
        setSupportActionBar(toolbar);
        // the drawer slides over the bar, and the bar's home button opens it
        mDrawer = buildDrawer(toolbar);
        StatusBar.changeColor(this, null, null, null);
        // Ads start only when this flag is on. The banner is looked up either way, because
        // appPurchasedCallback hides it.
        if (App.IS_ADS_MESSAGELIST_ENABLED) {
            Ads.checkToInitAds(this, mBanner, App.getPref(this));
        }
    }

    private Drawer buildDrawer(Toolbar toolbar) {
        // Final so that the click listener can recognise this row by identity. It is not
        // selectable, so a tap leaves the current selection as it was.
        final PrimaryDrawerItem addAccountItem = new PrimaryDrawerItem()
                .withName(R.string.drawer_add_account)
                .withSelectable(false);

        DrawerBuilder builder = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .addDrawerItems(new MyProfileDrawerItems.MyProfileDrawerLabel().withSelectable(false));
        // One profile row per account, in the order getAccounts returns them. With no accounts,
        // only the label, the separator and the add row remain.
        for (Account account : Preferences.getPreferences(this).getAccounts()) {
            builder.addDrawerItems(new MyProfileDrawerItem()
                    .withName(account.getDescription())
                    .withEmail(account.getEmail())
                    .withNameShown(true));
        }
        builder.addDrawerItems(
                new MyProfileDrawerItems.MyProfileDrawerItemSeparator().withContext(this).withSelectable(false),
                addAccountItem);
        builder.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                // Taps on account rows fall through and start nothing.
                if (drawerItem == addAccountItem) {
                    startActivity(new Intent(DrawerActivity.this, AccountSetupBasics.class));
                }
                // Returning false leaves the click unconsumed, so the drawer's own handling still
                // runs.
                return false;
            }
        });
        return builder.build();
    }

    public Drawer getDrawer() {
        return mDrawer;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added in code rather than from a menu resource, with the product name as its title.
        mMenuPurchase = menu.add(Menu.NONE, R.id.drawer_menu_purchase, Menu.NONE, App.PURCHASE_PRODUCT_NAME);
        mMenuPurchase.setVisible(mShowMenuPurchase);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.drawer_menu_purchase) {
            // Starts the billing flow; returning true marks the item as handled.
            purchaseItemAkMail(App.getPref(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setMenuPurchase(boolean canShowPurchase) {
        mShowMenuPurchase = canShowPurchase;
        // Null until the options menu is first built; onCreateOptionsMenu then applies the stored
        // value.
        if (mMenuPurchase != null) {
            mMenuPurchase.setVisible(canShowPurchase);
        }
    }

    @Override
    public AdView getBanner() {
        return mBanner;
    }

    /**
     * Keeps the answer of the billing as the app's purchase state; once purchased the banner and
     * the purchase menu item go away.
     */
    @Override
    public void appPurchasedCallback(SharedPreferences preferences, boolean justPurchased) {
        // Written even when false, so a negative answer clears an earlier purchased flag. commit
        // writes synchronously.
        preferences.edit().putBoolean(App.KEY_APP_PURCHASED, justPurchased).commit();
        if (justPurchased) {
            // Only a purchase hides the banner and the item; a false answer leaves both as they
            // are.
            mBanner.setVisibility(View.GONE);
            setMenuPurchase(false);
        }
    }

    @Override
    public void purchaseItemAkMail(SharedPreferences preferences) {
        Purchase.purchaseItemAkMail(preferences, this);
    }

    @Override
    public InterstitialAd getInterstitial() {
        return mInterstitial;
    }

    @Override
    public void setInterstitial(InterstitialAd interstitial) {
        mInterstitial = interstitial;
    }

    @Override
    protected void onDestroy() {
        // Releases the billing helper held in mPurchaseHelper before the activity is torn down.
        Purchase.releasePurchaseObject(this);
        super.onDestroy();
    }
}
