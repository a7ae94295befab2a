/*
 * Shows one app module inside a WebView, either loading a remote link or rendering stored HTML
 * against a fixed base URL, and routes every navigation through UrlWebViewClient, which decides
 * whether the WebView keeps the page or hands it to another activity, the system, a media player
 * or the DownloadManager. ChromeClient drives the progress bar, the action bar title and the file
 * pickers, whose callbacks are held in fields until onActivityResult returns the chosen file. The
 * loading and redirecting flags, set by the client callbacks, decide in onPrepareOptionsMenu
 * whether refresh or cancel is shown, and each callback invalidates the menu so it is rebuilt.
 * onCreate must run before onViewCreated, because it loads the Web and Module records that view
 * setup, refresh and the menu all read.
 */
package com.wellaren.web;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.data.Web;
import com.wellaren.helper.AdManager;
import com.wellaren.helper.HttpLocale;
import com.wellaren.util.FileUtils;
import com.wellaren.util.MimeUtils;
import com.mobile.tech.news.update.R;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public final class WebFragment extends Fragment {

    /**
     * Application object taken from the hosting activity; it supplies the data service,
     * downloader, audio player, network helper, theme manager and tracker used throughout the
     * fragment.
     */
    private ApplicationContext appContext;
    /**
     * Record for this module: when getType() is "Link", getData() is a URL loaded with an
     * Accept-Language header; otherwise getData() is HTML rendered against baseUrl.
     */
    private Web web;
    private Long moduleId;
    private WebView webView;
    private String baseUrl = "http://wellaren_base";
    private com.wellaren.data.Module module;
    private ProgressBar progressBar;
    private ViewGroup adContainer;
    private AdManager adManager;
    /**
     * Callback handed over by the openFileChooser overloads; onActivityResult answers it with a
     * single file URI or null and then clears it.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Callback handed over by onShowFileChooser; onActivityResult answers it with a one-element
     * array or null and then clears it.
     */
    private ValueCallback<Uri[]> uploadCallbacks;
    /**
     * Last URL seen by shouldOverrideUrlLoading. An identical URL arriving again is consumed
     * without action, and onResume resets this field so the same link can be followed again after
     * returning to the fragment.
     */
    private String lastUrl;

    /**
     * Set when the error page replaces the content. The refresh item then reloads the module
     * source, because reload() would only reload the error page now in the WebView.
     */
    private boolean errorOccurred;
    /**
     * False from onPageStarted until onPageFinished sets it back to true, so true means no load is
     * in progress and the menu shows refresh instead of cancel.
     */
    boolean loading = true;
    /**
     * Set when shouldOverrideUrlLoading runs while a load is already in progress; onPageFinished
     * clears it once, so the finish of the first page does not count as the end of loading.
     */
    boolean redirecting = false;

    final class ChromeClient extends WebChromeClient {
        private ProgressBar progressView;
        private AppCompatActivity activity;
        private ApplicationContext appContext;
        private final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        /**
         * Keeps the activity and its application object; the latter is used as the context for the
         * video progress view.
         */
        public ChromeClient(AppCompatActivity activity) {
            super();
            this.activity = activity;
            appContext = (ApplicationContext) this.activity.getApplicationContext();
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            uploadCallback = valueCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // Request code 1 is the one onActivityResult matches to deliver the chosen file back
            // to the page.
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1);
        }

        public void openFileChooser(ValueCallback valueCallback, String acceptType) {
            uploadCallback = valueCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1);
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            uploadCallback = uploadFile;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1);
        }

        /**
         * Returning true tells the WebView the callback will be answered later, which
         * onActivityResult does once the chooser returns.
         */
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            uploadCallbacks = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1);
            return true;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Created on first request and reused for every later video.
            if (progressView == null) {
                progressView = new ProgressBar(appContext);
            }

            return progressView;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // For example, progress 45 shows the bar at 45; progress 100 hides it and resets it to
            // 0, so the next load starts from an empty bar.
            if (progress < 100) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
                progressBar.setProgress(progress);
            } else {
                progressBar.setVisibility(ProgressBar.GONE);
                progressBar.setProgress(0);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // Empty titles keep the current title. Any failure, such as having no activity or
            // action bar, is logged rather than thrown.
            try {
                if (!TextUtils.isEmpty(title))
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
            }
            catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    final class UrlWebViewClient extends WebViewClient {

        /**
         * Shows a short toast with the error text, then replaces the content with an inline error
         * page built from string resources and loaded against baseUrl; errorOccurred makes the
         * next refresh reload the module source.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(appContext, description, Toast.LENGTH_SHORT).show();

            errorOccurred = true;
            webView.loadDataWithBaseURL(baseUrl, "<html><head>" +
                    "<meta charset=\"utf-8\">" +
                    " <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">" +
                    " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                    " <title>" + getString(R.string.page_not_found) + "</title>" +
                    " <style type=\"text/css\">" +
                    " body{padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif} .material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;} .container{width:95%;vertical-align:middle;} div.material404 h1{color:#FFFFFF;font-size:1.75em;} div.material404 p{color:#FFFFFF;font-size:1.4em;}" +
                    " @media only screen and (min-width : 990px) { .container{width:80%;}div.material404 h1{color:#FFFFFF;font-size:3em;}div.material404 p{color:#FFFFFF;font-size:2.0em;} } </style> </head>" +
                    " <body> <center>" +
                    " <div class=\"container\">" +
                    " <center><div class=\"material404\"><h1>" + getString(R.string.page_not_found) + "</h1>" +
                    " <br /> <p>" + getString(R.string.page_not_found_desc) + "<br></p></div></center>" +
                    " <br /> </div> </center> </body>" +
                    " </html>", "text/html", "UTF-8", "");
        }

        /**
         * Returning true means the URL was handled here and the WebView does not load it; false
         * lets the WebView load it. The checks run in order and the first match wins, so new
         * special cases must go before the general http and scheme handling further down.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A navigation arriving while a load is still in progress, i.e. after onPageStarted
            // and before onPageFinished, is treated as a redirect.
            if (loading == false)
                redirecting = true;

            loading = false;

            // The loading placeholder page is consumed and never shown.
            if (url.endsWith("simple-loading.html")) {
                return true;
            } else if (url.endsWith("/latest.rss")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.contains("//redirect.disqus.com") || url.startsWith("https://www.facebook.com/sharer.php") || url.startsWith("https://twitter.com/intent/tweet?url=") || url.equals("http://disqus.com/") || url.equals("http://disqus.com/account/") || url.startsWith("http://docs.disqus.com/kb")) {
                String disqusUrl = url;
                if (url.startsWith("//"))
                    disqusUrl = "http:" + url;

                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(disqusUrl));
                startActivity(intent);
                return true;
            }

            {
                // Handle the special intent URLs, such as tel:, mailto:, etc.
                if (url == null) {
                    return false;
                }

                // Repeated callbacks for the same link are consumed here, so one tap does not
                // start the same activity twice.
                if (lastUrl != null && lastUrl.equals(url)) {
                    return true;
                }

                lastUrl = url;

                try {
                    if (url != null && url.startsWith("market://")) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                    try {
                        // For example "wellaren.youtube:abc" becomes "vnd.youtube:abc" with
                        // VIDEO_ID "abc". The bare prefix with nothing after it skips this branch
                        // and falls through to the later checks.
                        if (url.startsWith("wellaren.youtube:")) {
                            if (url.startsWith("wellaren.youtube:") && url.length() > "wellaren.youtube:".length()) {
                                String videoId = url.substring("wellaren.youtube:".length());
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                                intent.putExtra("VIDEO_ID", videoId);
                                startActivity(intent);
                                return true;
                            }

                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    try {
                        if (url.startsWith("wellaren.video:")) {
                            String newUrl = url.replace("wellaren.video:", "");
                            try {
                                Intent intent = new Intent(appContext, ExoMediaPlayerActivity.class);
                                intent.putExtra("URL", newUrl);
                                getActivity().startActivity(intent);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                            return true;
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    try {
                        if (url.startsWith("wellaren.audio:")) {
                            // The same text is passed as both arguments to the shared audio
                            // player, and autoplay is switched off before MediaPlayerActivity
                            // opens.
                            String newUrl = url.replace("wellaren.audio:", "");

                            try {
                                appContext.audioPlayer.setMedia(newUrl, newUrl);
                                appContext.audioPlayer.setAutoPlay(false);

                                Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
                                startActivity(intent);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                            return true;
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    try {
                        if (url.startsWith("http://wellaren_base")) {
                            final Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                            intent.putExtra("URL", url.replace("http://wellaren_base", "http://"));
                            getActivity().startActivity(intent);
                            return true;
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    try {
                        if (url.startsWith("wtai://wp/")) {
                            if (url.startsWith("wtai://wp/mc;")) {
                                String number = url.substring("wtai://wp/mc;".length());
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number));
                                getActivity().startActivity(intent);
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                        return false;
                    }

                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in; it does not
                        // place the call.
                        if (url.startsWith("tel:")) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                        return false;
                    }

                    // Check for other protocol.
                    if (url.startsWith("about:")) {
                        return false;
                    }

                    // Check for other protocol.
                    if (url.startsWith("mailto:")) {
                        // mailto: links open a mail app through ACTION_SENDTO.
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri
                                .parse(url));
                        startActivity(i);
                        return true;
                    }

                    // During a redirect the target is reloaded in this same WebView with the
                    // Accept-Language header, so redirects stay in place instead of reaching the
                    // branches below that open other activities. If that load throws, the URL
                    // continues to the scheme handling.
                    if (redirecting) {
                        try {
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("Accept-Language", HttpLocale.getAcceptLanguage(appContext));

                            view.loadUrl(url, extraHeaders);
                            return true;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    // Any remaining non-http scheme is parsed as an intent URI; a URI that cannot
                    // be parsed is logged and left to the WebView by returning false.
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        Intent intent;
                        try {
                            intent = Intent.parseUri(url,
                                    Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            Log.w("Browser", "Bad URI " + url + ": "
                                    + e.getMessage());
                            return false;
                        }
                        try {
                            if (appContext.getPackageManager().resolveActivity(intent, 0) == null) {
                                String pack = intent.getPackage();
                                if (pack != null) {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("market://search?q=pname:"
                                                    + pack));
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    getActivity().startActivity(intent);
                                    return true;
                                }
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                            return false;
                        }

                        // Adding BROWSABLE and clearing the component and selector means the
                        // intent can only reach activities that accept browsable links, not a
                        // specific component named inside the URI.
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                        }

                        try {
                            // startActivityIfNeeded returns false when the current activity would
                            // be the one to handle the intent; in that case, or when no activity
                            // is found, control falls through to the ACTION_VIEW fallback at the
                            // end.
                            if (getActivity().startActivityIfNeeded(intent, -1)) {
                                return true;
                            }
                        } catch (ActivityNotFoundException ex) {
                            ErrorLogger.log(ex);
                        }
                    } else {

                        // http and https links are sorted by the MIME type guessed from the URL.
                        // Each of the three branches below returns true, so apart from the
                        // redirect case these links never load in this WebView.
                        String mimeKey = MimeUtils.getMimeType(url);
                        // Video, audio and image links, such as a URL ending in an audio
                        // extension, open in WebActionActivity.
                        if (mimeKey != null && (mimeKey.contains("video") || mimeKey.contains("audio") || mimeKey.contains("image"))) {
                            final Intent intent = new Intent(getActivity(), WebActionActivity.class);

                            intent.putExtra("URL", url);
                            getActivity().startActivity(intent);
                            return true;
                        } else if (mimeKey != null && mimeKey.contains("application") && !mimeKey.contains("xhtml") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

                            // Without write permission, permission is requested with code 123 and
                            // the link still counts as handled, so nothing downloads until the
                            // link is followed again.
                            if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                                // The downloader is prepared first, then picks the file name and
                                // destination URI; the request uses the URL-based MIME type, shows
                                // a completion notification, is limited to Wi-Fi when the
                                // wifi-only setting is on, and never runs while roaming.
                                appContext.downloader.prepare();
                                final DownloadManager downloadmanager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                String fileName = appContext.downloader.getFileName(null, url, mimeKey);
                                request.setDestinationUri(appContext.downloader.getFileUri(fileName));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                else
                                    request.setShowRunningNotification(true);

                                if (appContext.networkHelper.isWifiOnly())
                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                                else
                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

                                request.setAllowedOverRoaming(false);

                                request.setTitle(fileName);
                                request.setDescription(url);
                                request.setMimeType(mimeKey);

                                downloadmanager.enqueue(request);

                                String toastText = getString(R.string.downloading) + ": " + fileName;
                                Toast.makeText(appContext, toastText, Toast.LENGTH_LONG).show();
                            } else {
                                EasyPermissions.requestPermissions(getActivity(), 123, perms);
                            }
                            return true;
                        } else {

                            // All other http and https links open in WebBrowserActivity.
                            final Intent intent = new Intent(getActivity(), WebBrowserActivity.class);

                            intent.putExtra("URL", url);
                            getActivity().startActivity(intent);
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    // Any exception in the chain above is logged and the generic ACTION_VIEW
                    // fallback below is tried.
                    ErrorLogger.log(ex);
                }

                try {
                    // Last resort: hand the URL to any app that views it. Only if this also fails
                    // does the method return false and let the WebView load the URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().startActivity(intent);
                    return true;
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                return false;
            }
        }

        /**
         * Marks a load as in progress and rebuilds the menu so cancel shows. The menu is only
         * invalidated while the fragment is attached.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = false;

            if (getActivity() != null)
                getActivity().supportInvalidateOptionsMenu();

            // The base URL of inline HTML needs no further handling.
            if (url.equals("http://wellaren_base"))
                return;

            if (url.startsWith("http://comment")) {
                reloadPage(view);
            } else if (url.startsWith("http://disqus.com/_ax/google/complete/") || url.startsWith("http://disqus.com/_ax/facebook/complete/")) {
                super.onPageStarted(view, url, favicon);
            }
        }

        /**
         * Reloads the module source the same way onViewCreated does: links with the
         * Accept-Language header, HTML against baseUrl. Failures, such as a missing record, are
         * logged.
         */
        private void reloadPage(WebView view) {
            try {
                if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", HttpLocale.getAcceptLanguage(appContext));

                    view.loadUrl(web.getData(), extraHeaders);
                } else {
                    view.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * With no redirect pending, the page counts as done: loading becomes true and the menu is
         * rebuilt. When a redirect is pending, only redirecting is cleared, so in the sequence
         * start, redirect, finish, finish, the menu switches back to refresh on the second finish.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (redirecting == false)
                loading = true;

            if (loading && redirecting == false) {

                if (getActivity() != null)
                    getActivity().supportInvalidateOptionsMenu();
            } else {
                redirecting = false;
            }

            // After logout every cookie is removed and the module reloaded; clearing history keeps
            // the back item from reaching pages of the logged-in session.
            if (url.startsWith("http://disqus.com/logout")) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                reloadPage(view);
                webView.clearHistory();

            } else if (url.startsWith("http://disqus.com/next/login-success/") ||
                    url.startsWith("http://disqus.com/_ax/twitter/complete/")) {
                reloadPage(view);
                webView.clearHistory();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be this app's ApplicationContext, since the cast fails
        // otherwise.
        appContext = (ApplicationContext) getActivity().getApplicationContext();

        // getLong returns 0 when the argument is absent, so the data service is then asked for
        // module 0.
        moduleId = getArguments().getLong("ModuleId");
        web = appContext.dataService.getWeb(moduleId);
        module = appContext.dataService.getModule(moduleId);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);

        // Lets this fragment add the back, forward, refresh and cancel items through
        // onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; the layout holds the WebView, the progress bar and the ad
        // container looked up in onViewCreated.
        View view = inflater.inflate(R.layout.web_toolbar, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All setup runs in one try block, so a failure at any step is logged and every later
        // step, including the first page load and the ads, is skipped.
        try {
            progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
            progressBar.setMax(100);

            webView = (WebView) view.findViewById(R.id.web);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
                // Enable Local Storage
                webView.getSettings().setDomStorageEnabled(true);
            }

            // JavaScript is on for the pages and the bridge; form saving, pop-up windows, multiple
            // windows, zoom, plugins, geolocation and wide viewport are all off, and the user
            // agent comes from the application object.
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            webView.getSettings().setUserAgentString(appContext.userAgent);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setGeolocationEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                webView.getSettings().setDisplayZoomControls(false);

            webView.getSettings().setUseWideViewPort(false);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // Both clients are installed before the first load below, so the very first navigation
            // already passes through them.
            webView.setWebChromeClient(new ChromeClient((AppCompatActivity) getActivity()));
            webView.setWebViewClient(new UrlWebViewClient());

            // solve the focus problem
            webView.setFocusableInTouchMode(true);
            webView.setFocusable(true);
            webView.setHorizontalScrollBarEnabled(false);
            // Requests focus on touch down and up so text fields in the page can bring up the
            // keyboard; returning false leaves normal touch handling to the WebView.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                    }
                    return false;
                }
            });

            // Downloads the page starts itself: before Gingerbread the URL is handed to a viewer
            // app; otherwise it follows the same DownloadManager path as shouldOverrideUrlLoading,
            // but with the MIME type the server reported.
            webView.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent,
                        String contentDisposition, String mimetype,
                        long contentLength) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } else {
                        String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            appContext.downloader.prepare();
                            final DownloadManager downloadmanager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            String fileName = appContext.downloader.getFileName(null, url, mimetype);
                            request.setDestinationUri(appContext.downloader.getFileUri(fileName));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            else
                                request.setShowRunningNotification(true);

                            if (appContext.networkHelper.isWifiOnly())
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            else
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

                            request.setAllowedOverRoaming(false);

                            request.setTitle(fileName);
                            request.setDescription(url);
                            request.setMimeType(mimetype);

                            downloadmanager.enqueue(request);

                            String toastText = getString(R.string.downloading) + ": " + fileName;
                            Toast.makeText(appContext, toastText, Toast.LENGTH_LONG).show();
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), 123, perms);
                        }
                    }
                }
            });

            // Exposes JsInterface to page scripts as window.WellaRen, e.g.
            // WellaRen.showToast("text") or WellaRen.getDisplayTheme().
            webView.addJavascriptInterface(new JsInterface(getActivity()),
                    "WellaRen");

            try {
                // Cookie sync is set up before the first load, and on Lollipop and later
                // third-party cookies are accepted for this WebView.
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                CookieSyncManager.getInstance().sync();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // A saved bundle restores the previous history and page; otherwise the module source
            // is loaded fresh and any earlier error flag is cleared.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", HttpLocale.getAcceptLanguage(appContext));
                    webView.loadUrl(web.getData(), extraHeaders);
                } else {
                    webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
                errorOccurred = false;
            }

            //AdView
            if (appContext.moduleSettings.getSetting(module.getGuid()).IsShowAd) {
                // Ads appear only when this module's settings enable them; the AdManager is
                // created once and reused if the view is created again, and the "Web" tracking
                // event is sent only on this path.
                adContainer = (ViewGroup) getView().findViewById(R.id.admob_web_toolbar);
                if (adManager == null)
                    adManager = new AdManager(getActivity());
                adManager.showAd(adContainer);

                //Tracker
                appContext.tracker.track("Web");
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public void onPause() {
        // Pausing the WebView stops its timers and media while the fragment is not visible; before
        // Honeycomb the method is reached through reflection.
        super.onPause();

        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            }
            else {
                // WebView.onPause is not public before Honeycomb
                try {
                    Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {

        // Cleared so a link followed before leaving can be followed again, since
        // shouldOverrideUrlLoading consumes a URL equal to lastUrl.
        lastUrl = null;

        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    webView.onResume();
            else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The host activity must be MainActivity, or this cast throws; the up button is enabled on
        // its action bar.
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back, forward and cancel act on the WebView and then rebuild the menu so item visibility
     * follows the new history and loading state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_backward: {
            webView.goBack();
            getActivity().supportInvalidateOptionsMenu();
            break;
        }

        case R.id.menu_refresh: {
            // After an error the WebView holds the error page, so the source is loaded again and
            // the flag cleared; without an error a link is reloaded in place, while inline HTML is
            // always rendered again from the record.
            if (errorOccurred) {
                if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", HttpLocale.getAcceptLanguage(appContext));
                    webView.loadUrl(web.getData(), extraHeaders);
                } else {
                    webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
                errorOccurred = false;
            } else {
                if (web.getType().equals("Link")) {
                    webView.reload();
                } else {
                    webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
            }

            getActivity().supportInvalidateOptionsMenu();
            break;
        }

        case R.id.menu_forward: {
            webView.goForward();
            getActivity().supportInvalidateOptionsMenu();
            break;
        }

        case R.id.menu_cancel: {
            webView.stopLoading();
            getActivity().supportInvalidateOptionsMenu();
            break;
        }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_fragment_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Back and forward are shown only when the WebView has history in that direction. Refresh
     * shows when idle and cancel while loading, and icons follow the dark or light theme mode.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (webView != null && webView.canGoBack()) {
            menu.findItem(R.id.menu_backward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_backward).setVisible(false);
        }

        if (webView != null && webView.canGoForward()) {
            menu.findItem(R.id.menu_forward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forward).setVisible(false);
        }

        if (loading == true && redirecting == false) {
            menu.findItem(R.id.menu_cancel).setVisible(false);
            menu.findItem(R.id.menu_refresh).setVisible(true);
        } else {
            menu.findItem(R.id.menu_cancel).setVisible(true);
            menu.findItem(R.id.menu_refresh).setVisible(false);
        }

        MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
        MenuItem itemCancel = menu.findItem(R.id.menu_cancel);
        MenuItem itemForward = menu.findItem(R.id.menu_forward);
        MenuItem itemBackward = menu.findItem(R.id.menu_backward);

        if (appContext.themeManager.getMode() == ColorUtils.Mode.DARK) {
            itemRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
            itemCancel.setIcon(R.drawable.holo_dark_navigation_cancel);
            itemForward.setIcon(R.drawable.holo_dark_navigation_forward);
            itemBackward.setIcon(R.drawable.holo_dark_navigation_back);

        } else {
            itemRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
            itemCancel.setIcon(R.drawable.holo_light_navigation_cancel);
            itemForward.setIcon(R.drawable.holo_light_navigation_forward);
            itemBackward.setIcon(R.drawable.holo_light_navigation_back);
        }

        // Overrides the visibility set above: non-Link modules never show refresh, and Link
        // modules always show it, including during a load when cancel is visible as well.
        if (web.getType().equals("Link")) {
            itemRefresh.setVisible(true);
        } else {
            itemRefresh.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The WebView's history goes into the same bundle that onViewCreated passes to
        // restoreState.
        webView.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (uploadCallback != null ) {
                Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
                if (result != null) {
                    String path = FileUtils.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    uploadCallback.onReceiveValue(uri);
                } else {
                    uploadCallback.onReceiveValue(null);
                }
            }

            if (uploadCallbacks != null ) {
                Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
                if (result != null) {
                    String path = FileUtils.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    uploadCallbacks.onReceiveValue(new Uri[] { uri });
                } else {
                    uploadCallbacks.onReceiveValue(null);
                }
            }

            uploadCallback = null;
            uploadCallbacks = null;
        }
    }

    public final class JsInterface {
        Context context;

        JsInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // Shows the text from the page as a short toast, using the activity passed in at
            // registration.
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getDisplayTheme() {
            // Returns the theme's primary background colour setting so the page can match the
            // app's colours.
            return appContext.themeManager.settings.PrimaryBgColor;
        }

    }
}
