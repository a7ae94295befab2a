/*
 * Stand-in for the image library's controller builder (see the README for why the library is not
 * used).
 */
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

public final class PipelineDraweeControllerBuilder extends AbstractDraweeControllerBuilder {

    /** The image to load. */
    public PipelineDraweeControllerBuilder setImageRequest(Uri request) {
        uri = request;
        return this;
    }
}
