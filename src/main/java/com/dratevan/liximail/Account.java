/*
 * Holds one account's fields in memory and moves them to and from the Preferences storage, each
 * under a key made of the uuid plus a suffix, such as "<uuid>.email". Preferences builds an
 * Account with its uuid and calls load() to fill it. Setters change only the memory copy until
 * save() writes every field and, on the first save, adds the uuid to the account list. The
 * accessors and save() all lock on the account.
 */
package com.dratevan.liximail;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;

/**
 * A mail account: its uuid, description, address and the store (incoming) and transport
 * (outgoing) URIs. Made by Preferences.newAccount(), kept by save(Preferences).
 */
public class Account implements BaseAccount {

    /**
     * Suffixes appended to the uuid, so that every account can keep the same four fields side by
     * side in one storage file.
     */
    private static final String KEY_DESCRIPTION = ".description";
    private static final String KEY_EMAIL = ".email";
    private static final String KEY_STORE_URI = ".storeUri";
    private static final String KEY_TRANSPORT_URI = ".transportUri";

    private final String mUuid;
    private String mDescription;
    private String mEmail;
    private String mStoreUri;
    private String mTransportUri;

    Account(String uuid) {
        mUuid = uuid;
    }

    void load(Preferences preferences) {
        SharedPreferences storage = preferences.getStorage();
        // A key that was never written reads back as null. That covers a field saved as null and
        // an account saved through openManualSetup without URIs.
        mDescription = storage.getString(mUuid + KEY_DESCRIPTION, null);
        mEmail = storage.getString(mUuid + KEY_EMAIL, null);
        mStoreUri = storage.getString(mUuid + KEY_STORE_URI, null);
        mTransportUri = storage.getString(mUuid + KEY_TRANSPORT_URI, null);
    }

    /**
     * Writes the fields and, the first time, appends the uuid to the saved accounts.
     */
    public synchronized void save(Preferences preferences) {
        SharedPreferences.Editor editor = preferences.getStorage().edit();
        List<String> uuids = preferences.getAccountUuids();
        // The uuid is appended only when it is missing, so saving again keeps the list free of
        // duplicates. Example: stored "a,b" plus new "c" is written as "a,b,c".
        if (!uuids.contains(mUuid)) {
            uuids.add(mUuid);
            editor.putString(Preferences.KEY_ACCOUNT_UUIDS, TextUtils.join(",", uuids));
        }
        // The list change and the fields share one editor, so they are written together. commit()
        // writes synchronously before save() returns.
        editor.putString(mUuid + KEY_DESCRIPTION, mDescription)
                .putString(mUuid + KEY_EMAIL, mEmail)
                .putString(mUuid + KEY_STORE_URI, mStoreUri)
                .putString(mUuid + KEY_TRANSPORT_URI, mTransportUri)
                .commit();
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public synchronized String getDescription() {
        return mDescription;
    }

    @Override
    public synchronized void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public synchronized String getEmail() {
        return mEmail;
    }

    @Override
    public synchronized void setEmail(String email) {
        mEmail = email;
    }

    public synchronized String getStoreUri() {
        return mStoreUri;
    }

    public synchronized void setStoreUri(String storeUri) {
        mStoreUri = storeUri;
    }

    public synchronized String getTransportUri() {
        return mTransportUri;
    }

    public synchronized void setTransportUri(String transportUri) {
        mTransportUri = transportUri;
    }
}
