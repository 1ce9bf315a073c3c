/*
 * Reads and writes install ids keyed by app key in the "xinstall_ids" preferences. getInstallId
 * reads through the public store, and Store.save writes with apply, so the write reaches disk in
 * the background.
 */
package com.pelnotec.xinstall.core.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps each app key's install id in the app's "xinstall_ids" preferences.
 */
public final class InstallIdStore {

    public final Store store;

    private InstallIdStore(Context context) {
        store = new Store(context.getSharedPreferences("xinstall_ids", Context.MODE_PRIVATE));
    }

    /**
     * Each call builds a new instance over the same preferences file, so all instances see the
     * same ids.
     */
    public static InstallIdStore getInstance(Context context) {
        return new InstallIdStore(context);
    }

    public String getInstallId(String appKey) {
        // Returns null when no id was saved for the key.
        return store.preferences.getString(appKey, null);
    }

    public static final class Store {

        private final SharedPreferences preferences;

        Store(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public void save(String appKey, String installId) {
            preferences.edit().putString(appKey, installId).apply();
        }
    }
}
