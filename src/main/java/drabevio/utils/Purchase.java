/*
 * Checks whether the "removeads" item is owned and runs the buy flow for it, through an IabHelper
 * kept in the activity's mPurchaseHelper field. Each entry point first disposes any existing
 * helper and builds a new one with the app's public key. It then chains asynchronous steps: setup,
 * an inventory query and, when buying, the purchase flow. Each decision that is reached goes
 * through act.appPurchasedCallback(prefs, owned), so the activity applies the result. Without
 * connectivity neither method creates a helper, and only the buy path tells the user.
 */
package drabevio.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import drabevio.App;
import drabevio.DrawerActivity;

import billing.IabHelper;
import billing.IabResult;
import billing.Inventory;

import com.dratevan.liximail.R;
import com.dratevan.liximail.helper.Utility;

public class Purchase {
    /**
     * Preference key set to true once an inventory query has found the item not owned; only
     * checkIfWasPurchased writes it.
     */
    public final static String KEY_ITEM_WAS_CHECKED = "item_chk_removeads";

    /**
     * Disposes the activity's helper and clears the field, so the next call builds a fresh one.
     * Dispose failures are printed and ignored, and the field is cleared either way; when no
     * helper exists nothing happens.
     */
    public static void releasePurchaseObject(DrawerActivity act) {
        if (act.mPurchaseHelper != null) {
            try {
                act.mPurchaseHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            act.mPurchaseHelper = null;
        }
    }

    /**
     * Checks ownership first and launches the purchase flow only when the inventory shows the item
     * is not owned, so an earlier buyer is reported as owning it with no new purchase.
     */
    public static void purchaseItemAkMail(final SharedPreferences prefs, final DrawerActivity act) {
        // Without connectivity no helper is created and only a network-error toast is shown.
        if (Utility.hasConnectivity(act)) {
            // An existing helper is disposed before the field is overwritten, so only the new
            // helper stays referenced by the activity.
            if (act.mPurchaseHelper != null)
                releasePurchaseObject(act);


            act.mPurchaseHelper = new IabHelper(act, App.getBase64EncodedPublicKey());


            // Setup completes asynchronously and every later step runs inside this listener. The
            // nested callbacks read act.mPurchaseHelper when they run; they do not keep a
            // reference to the helper built just above.
            act.mPurchaseHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {

                    // A failed setup is reported as not owned, and the helper's message is shown
                    // in a toast.
                    if (!result.isSuccess()) {
                        // getStackTrace()[0] of a freshly made Exception is the frame of the
                        // enclosing method, so the log line records where it was written.
                        Log.e("DrabeVio", "okAG Not Sucess setup: " + result.getMessage()
                                + " " + new Exception().getStackTrace()[0].toString());
                        act.appPurchasedCallback(prefs, false);
                        Toast.makeText(act, "Not Sucess setup: " + result.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        //Verify if the item was bought before.
                        try {
                            act.mPurchaseHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result,
                                                                     Inventory inventory) {

                                    // A failed query is only logged: appPurchasedCallback is not
                                    // called, so the activity keeps whatever purchase state it
                                    // already had.
                                    if (result.isFailure()) {
                                        Log.e("DrabeVio", "okAG Failure purchase: " + result.getMessage()
                                                + " " + new Exception().getStackTrace()[0].toString());
                                    } else {


                                        // Already owned: reported as purchased, and no purchase
                                        // flow is started.
                                        if (inventory.hasPurchase("removeads")) {
                                            //ya fue comprado en el pasado
                                            Log.i("DrabeVio", "okAG the item was  purchased before:  "
                                                    + new Exception().getStackTrace()[0].toString());
                                            act.appPurchasedCallback(prefs, true);
                                        } else {

                                            //does not has been purchased
                                            try {
                                                // Starts the purchase flow for the same SKU; 1001 is
                                                // the request code that marks the activity result
                                                // belonging to this flow.
                                                act.mPurchaseHelper.launchPurchaseFlow(
                                                        act,
                                                        "removeads",
                                                        1001,
                                                        new IabHelper.OnIabPurchaseFinishedListener() {
                                                            @Override
                                                            public void onIabPurchaseFinished(
                                                                    IabResult result,
                                                                    billing.Purchase purchase) {
                                                                // A failed purchase shows an error toast and reports
                                                                // the item as not owned.
                                                                if (result.isFailure()) {
                                                                    Log.e("DrabeVio", "okAG Failure purchase: " + result.getMessage()
                                                                            + " " + new Exception().getStackTrace()[0].toString());
                                                                    Toast.makeText(act, R.string.error_purchase_item, Toast.LENGTH_SHORT).show();
                                                                    act.appPurchasedCallback(prefs, false);


                                                                } else {
                                                                    // Success counts only when the returned SKU equals
                                                                    // the requested "removeads". Any other SKU gives no
                                                                    // callback and no toast.
                                                                    if (purchase.getSku().equals("removeads")) {
                                                                        Log.i("DrabeVio", "okAG the item was  purchased Right Now:  "
                                                                                + new Exception().getStackTrace()[0].toString());
                                                                        act.appPurchasedCallback(prefs, true);
                                                                        Toast.makeText(act, R.string.app_purchased_sucess, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }

                                                            }
                                                        },
                                                        null);
                                            } catch (IabHelper.IabAsyncInProgressException e1) {
                                                // Another asynchronous helper operation is still
                                                // running, so the flow is not started and the item
                                                // is reported as not owned.
                                                Log.e("DrabeVio", "okAG exception progress purchase flow: " + e1.getMessage()
                                                        + " " + new Exception().getStackTrace()[0].toString());
                                                act.appPurchasedCallback(prefs, false);

                                            }


                                        }
                                    }

                                }

                            });
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            // The inventory query could not start because another operation was in
                            // progress, so the item is reported as not owned.
                            Log.e("DrabeVio", "okAG exception progress purchase flow: " + e.getMessage()
                                    + " " + new Exception().getStackTrace()[0].toString());
                            act.appPurchasedCallback(prefs, false);

                        }


                    }
                }
            });


        } else
            Toast.makeText(act, R.string.common_google_play_services_network_error_text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks ownership and, on request, offers the purchase. Unlike purchaseItemAkMail, a missing
     * connection, a failed setup or a failed query produces no callback and no message.
     */
    public static void checkIfWasPurchased(final SharedPreferences prefs,
                                           final boolean showDialogSupportUs,
                                           final DrawerActivity act) {

        if (Utility.hasConnectivity(act)) {

            if (act.mPurchaseHelper != null)
                releasePurchaseObject(act);

            act.mPurchaseHelper = new IabHelper(act, App.getBase64EncodedPublicKey());


            act.mPurchaseHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {

                    // A failed setup is only logged; no callback is made.
                    if (!result.isSuccess()) {
                        Log.e("DrabeVio", "okAG Not Sucess setup: " + result.getMessage()
                                + " " + new Exception().getStackTrace()[0].toString());
                    } else {
                        //Verify if the item was bought before.
                        try {
                            act.mPurchaseHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result,
                                                                     Inventory inventory) {

                                    if (result.isFailure()) {
                                        Log.e("DrabeVio", "okAG Failure checking purchase: " + result.getMessage()
                                                + " " + new Exception().getStackTrace()[0].toString());
                                    } else {


                                        // Found: reported as owned, and KEY_ITEM_WAS_CHECKED is
                                        // left untouched.
                                        if (inventory.hasPurchase("removeads")) {
                                            //ya fue comprado en el pasado
                                            Log.e("DrabeVio", "okAG the item was  purchased before:  "
                                                    + new Exception().getStackTrace()[0].toString());
                                            act.appPurchasedCallback(prefs, true);
                                        } else {
                                            //No fue comprado aun (o sea que se debe mostrar apoya nosostros

                                            Log.e("DrabeVio", "okAG the item was not purchased before:  "
                                                    + new Exception().getStackTrace()[0].toString());
                                            // Records that the check finished with the item not
                                            // owned; commit writes synchronously, before the
                                            // callback runs.
                                            prefs.edit().putBoolean(KEY_ITEM_WAS_CHECKED, true).commit();
                                            act.appPurchasedCallback(prefs, false);
                                            // The support dialog can appear only in this not-owned
                                            // branch, and only when the caller passes true.
                                            if (showDialogSupportUs) {
                                                // The dialog has three choices: later closes it with
                                                // no change, buy now starts the purchase through the
                                                // activity, and no thanks records the refusal.
                                                new AlertDialog.Builder(act).setTitle(R.string.support_us)
                                                        .setMessage(R.string.support_us_msg)
                                                        .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                            }
                                                        })
                                                        .setNegativeButton(R.string.buy_now, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Delegates to the activity's own
                                                                // purchaseItemAkMail, passing the same prefs.
                                                                act.purchaseItemAkMail(prefs);
                                                            }
                                                        })

                                                        .setPositiveButton(R.string.no_txs, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Stores the refusal under a literal key that is
                                                                // separate from KEY_ITEM_WAS_CHECKED; nothing shown
                                                                // here reads it back.
                                                                prefs.edit().putBoolean("key_user_reject_purchase", true).commit();
                                                            }
                                                        }).show();


                                            }
                                        }
                                    }

                                }

                            });
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            // The query could not start, so the problem is only logged and no
                            // callback is made.
                            Log.e("DrabeVio", "okAG exception progress purchase flow: " + e.getMessage()
                                    + " " + new Exception().getStackTrace()[0].toString());

                        }


                    }
                }
            });


        }
    }

}
