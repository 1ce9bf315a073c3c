package com.pelnotec.xinstall.client;

import android.content.SharedPreferences;

/**
 * Where the client keeps the server's config: saveConfig writes it under "config_data".
 */
public final class ConfigStore {

    public final SharedPreferences preferences;

    public ConfigStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
