package com.wellaren.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Names the files that the download manager saves and places them in the app's download folder.
 */
public final class Downloader {
    private final Context context;

    public Downloader(Context context) {
        this.context = context;
    }

    /** Makes the download folder when it is missing. */
    public void prepare() {
        folder().mkdirs();
    }

    public String getFileName(String contentDisposition, String url, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public Uri getFileUri(String fileName) {
        return Uri.fromFile(new File(folder(), fileName));
    }

    private File folder() {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }
}
