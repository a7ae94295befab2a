/*
 * Stand-in for the image library's entry point (see the README for why the library is not used).
 */
package com.facebook.drawee.backends.pipeline;

public final class Fresco {

    private Fresco() {
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
