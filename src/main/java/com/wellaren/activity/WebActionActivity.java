package com.wellaren.activity;

/**
 * Shows the media (image, audio or video) that "URL" names, in the browser's WebView, which
 * displays or plays it.
 */
public final class WebActionActivity extends WebBrowserActivity {
}
