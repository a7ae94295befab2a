/*
 * Talks to each forum module's service and keeps the results in shared ForumSession objects, one
 * per module id. call builds each request from the module's data, which acts as the base URL, and
 * turns each JSON answer into a ServiceResult. The fetch methods then copy the fields into the
 * session. fetchAccount needs a login from saveLogin first and otherwise does nothing. Its answer
 * sets the bearer token that every later call sends.
 */
package com.wellaren.manager;

import com.wellaren.data.DataService;
import com.wellaren.data.forum.ForumSession;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.helper.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The forum modules' sessions and the forum login, talking HTTP to the forum whose address is the
 * module's data. Every answer is JSON: {"success": true, "data": {...}} or
 * {"success": false, "message": "..."}.
 */
public final class ForumStorage {
    /**
     * One token and one cookie serve every call to every module, so signing in to one forum
     * changes what is sent to the others.
     */
    public volatile String sessionToken;
    public volatile String sessionCookie;
    private final DataService dataService;
    /**
     * Guarded by this object's lock through loadSession; the HashMap itself is not thread-safe.
     */
    private final Map<Long, ForumSession> sessions = new HashMap<Long, ForumSession>();
    /**
     * The single in-memory login: both fields are set and cleared together under the lock, and
     * they are lost on restart.
     */
    private String userName;
    private String password;

    /** What the forum answered: its data, or a refusal with its message. */
    public static final class ServiceResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    public ForumStorage(DataService dataService) {
        this.dataService = dataService;
    }

    /** The module's session, made once and kept. */
    public synchronized ForumSession loadSession(long moduleId) {
        ForumSession session = sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession(moduleId);
            sessions.put(moduleId, session);
        }
        return session;
    }

    /**
     * A refused answer throws with the forum's message and leaves the session's settings as they
     * were. optString with a null fallback makes a missing flag null rather than an empty string.
     */
    public void fetchForumInfo(long moduleId) throws IOException, JSONException {
        ServiceResult<JSONObject> result = call(moduleId, "settings", null);
        if (!result.success) throw new IOException(result.message);
        ForumSession.Settings settings = new ForumSession.Settings();
        settings.peopleEnabled = result.data.optString("peopleEnabled", null);
        settings.signUpEnabled = result.data.optString("signUpEnabled", null);
        settings.searchEnabled = result.data.optString("searchEnabled", null);
        loadSession(moduleId).settings = settings;
    }

    public synchronized boolean hasSavedLogin() {
        return userName != null && password != null;
    }

    public synchronized void saveLogin(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Signs in with the saved login and sets the session's user. A refused login is dropped, so
     * that the next load copies in the one that the user gives instead.
     */
    public void fetchAccount(long moduleId) throws IOException, JSONException {
        String form;
        // The login is read under the lock so user and password belong to the same saveLogin call,
        // but the network call runs outside it so other synchronized methods are not blocked.
        synchronized (this) {
            if (!hasSavedLogin()) return;
            form = "user=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        }
        ServiceResult<JSONObject> result = call(moduleId, "login", form);
        if (!result.success) {
            // Only a refusal clears the login; an IOException from call leaves it in place for a
            // retry.
            saveLogin(null, null);
            return;
        }
        JSONObject json = result.data.getJSONObject("user");
        ForumSession.User user = new ForumSession.User();
        user.userName = json.optString("userName", null);
        user.userId = json.optString("userId", null);
        user.avatarUrl = json.optString("avatarUrl", null);
        user.canMessage = json.optBoolean("canMessage");
        user.canConverse = json.optBoolean("canConverse");
        user.pending = json.optBoolean("pending");
        // The token is stored before the user is published, and a missing "user" or "token" throws
        // before the session changes.
        sessionToken = result.data.getString("token");
        loadSession(moduleId).user = user;
    }

    /** Forgets the saved login and signs out at the forum; false when the forum did not. */
    public boolean signOut(long moduleId) {
        saveLogin(null, null);
        try {
            // An empty form is still non-null, so logout goes out as a POST with an empty body.
            return call(moduleId, "logout", "").success;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    public ServiceResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        ServiceResult<JSONObject> answer = call(moduleId, "statistics", null);
        ServiceResult<ForumStatistics> result = new ServiceResult<ForumStatistics>();
        result.success = answer.success;
        result.message = answer.message;
        // A success without a data object still returns success with null data, which callers must
        // handle.
        if (answer.success && answer.data != null) {
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = count(answer.data, "totalThreads");
            statistics.totalPosts = count(answer.data, "totalPosts");
            statistics.totalMembers = count(answer.data, "totalMembers");
            statistics.activeMembers = count(answer.data, "activeMembers");
            statistics.totalOnline = count(answer.data, "totalOnline");
            statistics.guestOnline = count(answer.data, "guestOnline");
            result.data = statistics;
        }
        return result;
    }

    private static Long count(JSONObject json, String name) throws JSONException {
        // A key that is absent or JSON null gives null; any other non-numeric value throws. For
        // example, {"totalPosts":12} gives 12.
        return json.isNull(name) ? null : json.getLong(name);
    }

    /** GETs the path under the forum's address, or POSTs the form when there is one. */
    private ServiceResult<JSONObject> call(long moduleId, String path, String form) throws IOException, JSONException {
        // The path resolves against the base address like a relative link: a base ending in
        // "/api/" gives ".../api/settings", while one ending in "/api" gives ".../settings".
        URL url = new URL(new URL(dataService.getModule(moduleId).getData()), path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Each timeout is 15 seconds, so a silent server fails a call with an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String token = sessionToken;
            String cookie = sessionCookie;
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Error codes of 400 and above still read the error body, so a forum refusal sent with
            // an error status becomes success false with its message. Only a response with no body
            // at all throws.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            JSONObject json = new JSONObject(read(in));
            String setCookie = connection.getHeaderField("Set-Cookie");
            // Keeps only the name=value part before the first ";", so "sid=abc; Path=/" becomes
            // "sid=abc". The cookie is replaced only when the header is present.
            if (setCookie != null) sessionCookie = setCookie.split(";", 2)[0];
            ServiceResult<JSONObject> result = new ServiceResult<JSONObject>();
            // A missing "success" counts as false.
            result.success = json.optBoolean("success");
            result.data = json.optJSONObject("data");
            result.message = json.optString("message", null);
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Collects every chunk before decoding, so a multi-byte UTF-8 character split across
            // two 4096-byte reads still decodes correctly.
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
