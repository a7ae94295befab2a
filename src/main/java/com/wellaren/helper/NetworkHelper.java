package com.wellaren.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's network settings.
 */
public final class NetworkHelper {
    private final SharedPreferences preferences;

    public NetworkHelper(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Whether downloads wait for Wi-Fi; off unless the setting "wifi_only" is set. */
    public boolean isWifiOnly() {
        return preferences.getBoolean("wifi_only", false);
    }
}
