/*
 * Stores one user name and password per forum module in the private "forum_credentials"
 * preferences. Keys combine a prefix with the session's module id, so module 5 uses "username_5"
 * and "password_5", and two modules never share an entry.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.data.forum.ForumSession;

/**
 * The forum login that the user gave for a module's session, kept across restarts. A null value
 * removes it.
 */
public final class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUsername(ForumSession session) {
        // Returns null when nothing has been stored for that module.
        return preferences.getString("username_" + session.moduleId, null);
    }

    public String getPassword(ForumSession session) {
        return preferences.getString("password_" + session.moduleId, null);
    }

    public void setUsername(ForumSession session, String userName) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the new value.
        preferences.edit().putString("username_" + session.moduleId, userName).apply();
    }

    public void setPassword(ForumSession session, String password) {
        preferences.edit().putString("password_" + session.moduleId, password).apply();
    }
}
