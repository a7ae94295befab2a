package com.wellaren.util;

import android.webkit.MimeTypeMap;

public final class MimeUtils {

    private MimeUtils() {
    }

    /** The MIME type that the URL's file extension gives, or null for none. */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.length() == 0) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
