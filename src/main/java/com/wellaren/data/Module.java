package com.wellaren.data;

import org.json.JSONObject;

/**
 * One module of the bundled data: a forum, whose data is the forum's address, or a web page.
 */
public final class Module {
    private final long id;
    private final String guid;
    private final String name;
    private final String type;
    private final String data;
    final Web web;

    Module(JSONObject json) {
        id = json.optLong("Id");
        guid = json.optString("Guid");
        name = json.optString("Name");
        type = json.optString("Type");
        data = json.optString("Data");
        web = type.equals("Web") ? new Web(json.optString("WebType"), data) : null;
    }

    public long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
