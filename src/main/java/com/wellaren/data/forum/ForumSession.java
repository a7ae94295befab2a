package com.wellaren.data.forum;

/**
 * One forum module's session: the forum's settings and the signed-in user, each null until
 * loaded.
 */
public final class ForumSession {
    public final long moduleId;
    public volatile Settings settings;
    public volatile User user;

    /** What the forum allows; "1" turns a feature on. */
    public static final class Settings {
        public String peopleEnabled;
        public String signUpEnabled;
        public String searchEnabled;
    }

    public static final class User {
        public String userName;
        public String userId;
        public String avatarUrl;
        public boolean canMessage;
        public boolean canConverse;
        /** The forum has not approved the account yet. */
        public boolean pending;
    }

    public ForumSession(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isPending() {
        User user = this.user;
        return user != null && user.pending;
    }

    public boolean isSearchEnabled() {
        Settings settings = this.settings;
        return settings != null && "1".equals(settings.searchEnabled);
    }

    public boolean canMessage() {
        User user = this.user;
        return user != null && user.canMessage;
    }

    public boolean canConverse() {
        User user = this.user;
        return user != null && user.canConverse;
    }
}
