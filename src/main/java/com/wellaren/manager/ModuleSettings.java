/*
 * Builds a map from module guid to settings once, from a JSON array of module objects. getSetting
 * then reads that map and gives null for a guid that is not in the array.
 */
package com.wellaren.manager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Each module's settings from the bundled data, by the module's guid.
 */
public final class ModuleSettings {
    private final Map<String, Setting> settings = new HashMap<String, Setting>();

    public static final class Setting {
        public boolean IsShowAd;
    }

    public ModuleSettings(JSONArray modules) {
        for (int i = 0; i < modules.length(); i++) {
            JSONObject module = modules.optJSONObject(i);
            Setting setting = new Setting();
            setting.IsShowAd = module.optBoolean("IsShowAd");
            // When a later module has the same Guid, its setting replaces the earlier one.
            settings.put(module.optString("Guid"), setting);
        }
    }

    public Setting getSetting(String guid) {
        return settings.get(guid);
    }
}
