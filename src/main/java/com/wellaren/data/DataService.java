/*
 * Keeps the module list in the order of the data's array, which MainActivity relies on to map
 * drawer rows to modules. getModules returns a read-only view, and getModule does a linear search
 * that yields the first module with a matching id, or null when none has it.
 */
package com.wellaren.data;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The modules of the bundled data, in their order.
 */
public final class DataService {
    private final List<Module> modules = new ArrayList<Module>();

    public DataService(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            modules.add(new Module(json.optJSONObject(i)));
        }
    }

    public List<Module> getModules() {
        return Collections.unmodifiableList(modules);
    }

    public Module getModule(long id) {
        for (Module module : modules) {
            if (module.getId() == id) return module;
        }
        return null;
    }

    /**
     * Only valid for an id that getModule finds; non-web modules give a null web.
     */
    public Web getWeb(long id) {
        return getModule(id).web;
    }
}
