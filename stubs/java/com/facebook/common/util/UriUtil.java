/*
 * Stand-in for the image library's Uri helper (see the README for why the library is not used).
 */
package com.facebook.common.util;

import android.net.Uri;

public final class UriUtil {

    private UriUtil() {
    }

    /** The Uri of a drawable resource: res:///id. */
    public static Uri getUriForResourceId(int resourceId) {
        return Uri.parse("res:///" + resourceId);
    }
}
