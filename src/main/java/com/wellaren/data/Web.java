package com.wellaren.data;

/**
 * A web module's page: a "Link" to load by its URL, or any other type holding the page's HTML.
 */
public final class Web {
    private final String type;
    private final String data;

    Web(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
