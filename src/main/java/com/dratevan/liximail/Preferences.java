package com.dratevan.liximail;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's own storage, which also keeps the accounts: the saved uuids, in order, under
 * "accountUuids" (comma-separated) and each account's fields under its uuid.
 */
public class Preferences {

    static final String KEY_ACCOUNT_UUIDS = "accountUuids";
    private static final String STORAGE_NAME = "Storage";

    private static Preferences preferences;

    private final Context mContext;

    /**
     * One per application: a new application (context) gets a new instance.
     */
    public static synchronized Preferences getPreferences(Context context) {
        Context appContext = context.getApplicationContext();
        if (preferences == null || preferences.mContext != appContext) {
            preferences = new Preferences(appContext);
        }
        return preferences;
    }

    private Preferences(Context context) {
        mContext = context;
    }

    public SharedPreferences getStorage() {
        return mContext.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A new account with a random uuid; it is listed by getAccounts() once saved.
     */
    public Account newAccount() {
        return new Account(UUID.randomUUID().toString());
    }

    public List<Account> getAccounts() {
        List<Account> accounts = new ArrayList<Account>();
        for (String uuid : getAccountUuids()) {
            Account account = new Account(uuid);
            account.load(this);
            accounts.add(account);
        }
        return accounts;
    }

    List<String> getAccountUuids() {
        List<String> uuids = new ArrayList<String>();
        String stored = getStorage().getString(KEY_ACCOUNT_UUIDS, "");
        for (String uuid : stored.split(",")) {
            if (!TextUtils.isEmpty(uuid)) {
                uuids.add(uuid);
            }
        }
        return uuids;
    }
}
