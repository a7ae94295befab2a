package com.wellaren.manager;

import com.wellaren.helper.ColorUtils;

import org.json.JSONObject;

/**
 * The app's theme from the bundled data. A PrimaryBgColor of exactly "DARK" is the dark look.
 */
public final class ThemeManager {
    public final Settings settings = new Settings();

    public static final class Settings {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
    }

    public ThemeManager(JSONObject json) {
        settings.PrimaryBgColor = json.optString("PrimaryBgColor");
        settings.ActionBarBgColor = json.optString("ActionBarBgColor");
    }

    public ColorUtils.Mode getMode() {
        return settings.PrimaryBgColor.equals("DARK") ? ColorUtils.Mode.DARK : ColorUtils.Mode.LIGHT;
    }
}
