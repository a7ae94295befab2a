/*
 * Stand-in for the image library's Uri helper, which no registry serves under this name.
 */
package com.facebook.common.util;

import android.net.Uri;

public final class e {

    private e() {
    }

    /** The Uri of a drawable resource: res:///id. */
    public static Uri a(int resourceId) {
        return Uri.parse("res:///" + resourceId);
    }
}
