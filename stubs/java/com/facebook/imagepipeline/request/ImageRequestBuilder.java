/*
 * Stand-in for the image library's request builder, which no registry serves under the names the
 * app calls: a request is the Uri of the image.
 */
package com.facebook.imagepipeline.request;

import android.net.Uri;

public final class ImageRequestBuilder {
    private final Uri uri;

    private ImageRequestBuilder(Uri uri) {
        this.uri = uri;
    }

    public static ImageRequestBuilder a(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    /** Builds the request. */
    public Uri a() {
        return uri;
    }
}
