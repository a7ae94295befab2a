/*
 * Opens MainActivity, picks a web module from the navigation and drives the WebView's Robolectric
 * shadow. Page events are simulated by calling the client callbacks directly. Position 1 is a link
 * module loaded by URL, and position 2 is an HTML module loaded as data under a base URL. Intents
 * started by the page's links are read from the application's record, and screens started for a
 * result are read from the activity's shadow.
 */
package com.wellaren.web;

import static com.wellaren.Screens.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.wellaren.Screens;
import com.wellaren.activity.MainActivity;
import com.wellaren.helper.HttpLocale;
import com.wellaren.helper.Tracker;
import com.wellaren.util.MimeUtils;
import com.mobile.tech.news.update.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;

/** Jobs 10-16: the web screen in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    private MainActivity activity;
    private WebView webView;

    /** Opens the module at the position from the navigation. */
    private ShadowWebView open(int position) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView navigation = activity.findViewById(R.id.navigation);
        // Clicking the position selects that module in MainActivity. Idling the main looper lets
        // its fragment attach before the WebView is looked up.
        navigation.performItemClick(navigation, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(R.id.web);
        return shadowOf(webView);
    }

    private Intent started() {
        // Link routes start activities through the application, so they are recorded there.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void aLinkModuleLoadsItsUrlShowsProgressTitleAndAdAndIsTracked() {
        ShadowWebView shadow = open(1);
        assertEquals("https://www.example.com/news/", shadow.getLastLoadedUrl());
        // The load carries an Accept-Language header built from the locale.
        assertEquals("en-US,en;q=0.8", shadow.getLastAdditionalHttpHeaders().get("Accept-Language"));
        ProgressBar progress = activity.findViewById(R.id.web_progress);
        // Progress below 100 is shown on the bar, and 100 hides the bar.
        shadow.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(ProgressBar.GONE, progress.getVisibility());
        shadow.getWebChromeClient().onReceivedTitle(webView, "Today's news");
        assertEquals("Today's news", activity.getSupportActionBar().getTitle());
        // The link module puts one ad view into the toolbar, and its first tracker log entry is
        // Web.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.admob_web_toolbar)).getChildCount());
        assertEquals("Web", ShadowLog.getLogsForTag(Tracker.TAG).get(0).msg);
    }

    @Test
    public void anHtmlModuleLoadsItsPageUnderTheBaseUrlWithoutAd() {
        ShadowWebView shadow = open(2);
        // The HTML module's page is loaded as data under the base URL, with no ad and no tracking.
        assertEquals("http://wellaren_base", shadow.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("wellaren.audio:"));
        assertEquals(ViewGroup.GONE, activity.findViewById(R.id.admob_web_toolbar).getVisibility());
        assertTrue(ShadowLog.getLogsForTag(Tracker.TAG).isEmpty());
    }

    @Test
    public void aLoadErrorShowsThePageNotFoundAndRefreshLoadsTheModuleAgain() {
        ShadowWebView shadow = open(1);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The description is shown as a toast and the error
        // page is loaded as data.
        shadow.getWebViewClient().onReceivedError(webView, -2, "Host not found", "https://www.example.com/news/");
        assertEquals("Host not found", ShadowToast.getTextOfLatestToast());
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("<h1>Page not found</h1>"));
        // Loading another URL first shows that refresh reloads the module's own URL rather than
        // whatever was loaded last.
        webView.loadUrl("about:blank");
        Screens.select(activity, R.id.menu_refresh);
        assertEquals("https://www.example.com/news/", shadow.getLastLoadedUrl());
        assertEquals("en-US,en;q=0.8", shadow.getLastAdditionalHttpHeaders().get("Accept-Language"));
    }

    @Test
    public void theMenuShowsWhatThePageStateAllowsWithTheThemesIcons() {
        ShadowWebView shadow = open(1);
        Menu menu = Screens.menu(activity);
        // On a fresh page there is nothing behind or ahead, and cancel shows only while a page is
        // loading.
        assertFalse(menu.findItem(R.id.menu_backward).isVisible());
        assertFalse(menu.findItem(R.id.menu_forward).isVisible());
        assertTrue(menu.findItem(R.id.menu_refresh).isVisible());
        assertFalse(menu.findItem(R.id.menu_cancel).isVisible());
        // The icons follow the theme; this test runs with the bundled dark theme.
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());

        shadow.setCanGoBack(true);
        // Once a page starts with history behind it, both back and cancel show.
        shadow.getWebViewClient().onPageStarted(webView, "https://www.example.com/news/1", null);
        menu = Screens.menu(activity);
        assertTrue(menu.findItem(R.id.menu_backward).isVisible());
        assertEquals(R.drawable.holo_dark_navigation_back, shadowOf(menu.findItem(R.id.menu_backward).getIcon()).getCreatedFromResId());
        assertTrue(menu.findItem(R.id.menu_cancel).isVisible());
        Screens.select(activity, R.id.menu_backward);
        // Selecting back calls goBack on the WebView once.
        assertEquals(1, shadow.getGoBackInvocations());

        open(2);
        // The HTML module offers no refresh.
        assertFalse(Screens.menu(activity).findItem(R.id.menu_refresh).isVisible());
    }

    /** Routes the link as a tap on a loaded page does. */
    private boolean tap(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "http://wellaren_base");
        // True means the fragment handled the link itself, so the WebView does not load it.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private void assertRouted(String url, String action, String component, String data) {
        assertTrue(url, tap(url));
        Intent intent = started();
        assertEquals(url, action, intent.getAction());
        assertEquals(url, component, intent.getComponent() == null ? null : intent.getComponent().getClassName());
        // Each message names the URL. The data checked is the intent's data if it has any,
        // otherwise its URL extra, so both forms compare against one value.
        assertEquals(url, data, intent.getData() == null ? intent.getStringExtra("URL") : intent.getDataString());
    }

    @Test
    public void linksAreRoutedToTheirScreensAndIntents() {
        open(2);
        // From target 28, as before Android 7 at any target, Android refuses a screen started
        // from the application context without a new task.
        app().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        String browser = "com.wellaren.activity.WebBrowserActivity";
        // Feed and share links leave the app as plain views of the same URL.
        assertRouted("https://www.example.com/latest.rss", Intent.ACTION_VIEW, null, "https://www.example.com/latest.rss");
        assertRouted("https://www.facebook.com/sharer.php?u=x", Intent.ACTION_VIEW, null, "https://www.facebook.com/sharer.php?u=x");
        // Store links likewise go out unchanged.
        assertRouted("market://details?id=a.b", Intent.ACTION_VIEW, null, "market://details?id=a.b");
        // A scheme with the wellaren. prefix is rewritten to its vnd. form.
        assertRouted("wellaren.youtube:abc", Intent.ACTION_VIEW, null, "vnd.youtube:abc");
        // Video links open the in-app player with the stripped URL as its URL extra. Audio links
        // open the media player with no data, but set the shared audio player's title to the URL.
        assertRouted("wellaren.video:https://e.com/v.mp4", null, "com.wellaren.activity.ExoMediaPlayerActivity", "https://e.com/v.mp4");
        assertRouted("wellaren.audio:https://e.com/a.mp3", null, "com.wellaren.activity.MediaPlayerActivity", null);
        assertEquals("https://e.com/a.mp3", app().audioPlayer.getTitle());
        // A link under the base URL opens the in-app browser with the base part dropped, which
        // leaves an empty host.
        assertRouted("http://wellaren_base/www.example.com/about", null, browser, "http:///www.example.com/about");
        // A wtai call link becomes a tel: view, whereas a tel: link only dials and a mailto: link
        // opens a compose screen.
        assertRouted("wtai://wp/mc;5550100", Intent.ACTION_VIEW, null, "tel:5550100");
        assertRouted("tel:5550100", Intent.ACTION_DIAL, null, "tel:5550100");
        assertRouted("mailto:a@example.com", Intent.ACTION_SENDTO, null, "mailto:a@example.com");
        assertRouted("intent://scan/#Intent;scheme=zxing;package=com.zxing;end", Intent.ACTION_VIEW, null, "market://search?q=pname:com.zxing");
        assertTrue(tap("intent:#Intent;action=android.intent.action.VIEW;SEL;component=com.other/.Hidden;end"));
        Intent intent = started();
        // A plain intent: link is marked browsable, and the started intent names no component and
        // carries no selector.
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        assertNull(intent.getSelector());
        // Image links go to the web action screen, and other web links go to the in-app browser.
        assertRouted("https://www.example.com/photo.jpg", null, "com.wellaren.activity.WebActionActivity", "https://www.example.com/photo.jpg");
        assertRouted("https://www.example.com/", null, browser, "https://www.example.com/");

        assertTrue(tap("https://www.example.com/report.pdf"));
        // Without storage permission, a PDF link first asks for it with request code 123.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aPageDownloadIsQueuedWithItsFileNameWhenStorageIsAllowed() {
        // Granted up front so the download goes straight to the download manager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowWebView shadow = open(2);
        shadow.getDownloadListener().onDownloadStart("https://www.example.com/files/report.pdf", "agent", null, "application/pdf", 1000);
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("report.pdf", shadowOf(request).getTitle());
        // The request is titled with the file name from the URL and allows both Wi-Fi and mobile
        // networks.
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, shadowOf(request).getAllowedNetworkTypes());
        assertEquals("Downloading: report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileInputGetsThePickedFileOrNone() {
        ShadowWebView shadow = open(2);
        // A one-slot array, so the lambda can store each result for the test to read.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        File file = new File(app().getCacheDir(), "photo.png");
        shadow.getWebChromeClient().onShowFileChooser(webView, callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A picked file comes back as the result's data and reaches the page's callback as a
        // one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(List.of(Uri.fromFile(file)), List.of(picked[0]));

        shadow.getWebChromeClient().onShowFileChooser(webView, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser still answers the callback, with null.
        assertNull(picked[0]);
    }

    @Test
    public void thePagesScriptCanToastAndReadTheTheme() {
        // The page reaches the fragment under the name WellaRen.
        WebFragment.JsInterface js = (WebFragment.JsInterface) open(2).getJavascriptInterface("WellaRen");
        // Gives DARK with the bundled theme.
        assertEquals("DARK", js.getDisplayTheme());
        js.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptLanguageFollowsTheLocale() {
        RuntimeEnvironment.setQualifiers("de-rAT");
        // A locale with a region adds the bare language at weight 0.8, while a locale without a
        // region gives only the language.
        assertEquals("de-AT,de;q=0.8", HttpLocale.getAcceptLanguage(app()));
        RuntimeEnvironment.setQualifiers("fr");
        assertEquals("fr", HttpLocale.getAcceptLanguage(app()));
    }

    @Test
    public void mimeTypesFollowTheFileExtension() {
        // The extension is matched in lower case, so MP4 gives video/mp4.
        assertEquals("video/mp4", MimeUtils.getMimeType("https://e.com/clip.MP4"));
        // The query string does not count toward the extension, and a path with no extension gives
        // null.
        assertEquals("application/pdf", MimeUtils.getMimeType("https://e.com/a/report.pdf?x=1"));
        assertNull(MimeUtils.getMimeType("https://e.com/page"));
    }
}
