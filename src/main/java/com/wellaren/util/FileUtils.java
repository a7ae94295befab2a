package com.wellaren.util;

import android.content.Context;
import android.net.Uri;

import com.wellaren.helper.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The file path of a picked file: a file: Uri's own path, or for a content: Uri a copy of its
     * content in the app's cache. A copy that fails is logged and its file stays short or missing.
     */
    public static String getPath(Context context, Uri uri) {
        if (!"content".equals(uri.getScheme())) return uri.getPath();
        File file = new File(context.getCacheDir(), new File(uri.getPath()).getName());
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
        return file.getPath();
    }
}
