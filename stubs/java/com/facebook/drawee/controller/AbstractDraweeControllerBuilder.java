/*
 * Stand-in for the image library's controller builder base (see the README for why the library is
 * not used).
 */
package com.facebook.drawee.controller;

import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;

public abstract class AbstractDraweeControllerBuilder {
    protected Uri uri;
    private SimpleDraweeView.Controller oldController;
    private boolean retainImageOnFailure;

    /** Whether the view keeps its shown image when the new one fails to load. */
    public AbstractDraweeControllerBuilder setRetainImageOnFailure(boolean retainImageOnFailure) {
        this.retainImageOnFailure = retainImageOnFailure;
        return this;
    }

    /** The controller that the new one replaces. */
    public AbstractDraweeControllerBuilder setOldController(SimpleDraweeView.Controller oldController) {
        this.oldController = oldController;
        return this;
    }

    public SimpleDraweeView.Controller build() {
        return new SimpleDraweeView.Controller(uri, oldController, retainImageOnFailure);
    }
}
