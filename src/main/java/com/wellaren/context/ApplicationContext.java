/*
 * Loads assets/data.json once at process start and builds the shared services from it, and every
 * screen reaches them through these public fields. A file that cannot be opened or parsed stops
 * the app at start with IllegalStateException rather than leaving it running with null services.
 * The modules array is read by both DataService and ModuleSettings, and ForumStorage takes the
 * DataService built just before it.
 */
package com.wellaren.context;

import android.app.Application;
import android.webkit.WebSettings;

import com.wellaren.data.DataService;
import com.wellaren.helper.AudioPlayer;
import com.wellaren.helper.Downloader;
import com.wellaren.helper.NetworkHelper;
import com.wellaren.helper.Tracker;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumStorage;
import com.wellaren.manager.ModuleSettings;
import com.wellaren.manager.ThemeManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app: it reads the bundled data (assets/data.json) and holds what the screens share.
 */
public final class ApplicationContext extends Application {
    public ThemeManager themeManager;
    public DataService dataService;
    public ModuleSettings moduleSettings;
    public ForumStorage forumStorage;
    public CredentialStore credentialStore;
    public String userAgent;
    public AudioPlayer audioPlayer;
    public Downloader downloader;
    public NetworkHelper networkHelper;
    public Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        JSONObject data;
        try {
            InputStream in = getAssets().open("data.json");
            try {
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole file as one token. An empty file makes next() throw, which the catch below
                // turns into a start failure.
                data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("The bundled data can't be read", e);
        }
        themeManager = new ThemeManager(data.optJSONObject("Theme"));
        dataService = new DataService(data.optJSONArray("Modules"));
        moduleSettings = new ModuleSettings(data.optJSONArray("Modules"));
        // This has to come after dataService, because ForumStorage resolves each module's forum
        // address through it.
        forumStorage = new ForumStorage(dataService);
        credentialStore = new CredentialStore(this);
        userAgent = WebSettings.getDefaultUserAgent(this);
        audioPlayer = new AudioPlayer();
        downloader = new Downloader(this);
        networkHelper = new NetworkHelper(this);
        tracker = new Tracker();
    }
}
