/*
 * Stand-in for the image library's controller builder, which no registry serves under this name.
 */
package com.facebook.drawee.a.a;

import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;

public final class c extends com.facebook.drawee.c.b_2 {
    private Uri uri;
    private SimpleDraweeView.Controller old;

    /** The image to load. */
    public c a(Uri uri) {
        this.uri = uri;
        return this;
    }

    /** The controller that the new one replaces. */
    public c a(SimpleDraweeView.Controller old) {
        this.old = old;
        return this;
    }

    /** Builds the controller. */
    public SimpleDraweeView.Controller c() {
        return new SimpleDraweeView.Controller(uri, old, d);
    }
}
