/*
 * Stand-in for the image library's view (see the README for why the library is not used): an
 * ImageView that shows the image its controller names, a drawable resource (res:///id) or a URL
 * fetched off the UI thread.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {
    private Controller controller;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(Controller controller) {
        this.controller = controller;
        if (controller != null) controller.show(this);
    }

    public Controller getController() {
        return controller;
    }

    /** Loads one image into the view that it is set on. */
    public static final class Controller {
        private final Uri uri;
        private final boolean retainImageOnFailure;
        private Bitmap bitmap;

        /**
         * A controller that replaces an old one naming the same image takes its loaded image.
         * Without retainImageOnFailure a failed load clears the shown image.
         */
        public Controller(Uri uri, Controller old, boolean retainImageOnFailure) {
            this.uri = uri;
            this.retainImageOnFailure = retainImageOnFailure;
            if (old != null && uri.equals(old.uri)) bitmap = old.bitmap;
        }

        void show(final SimpleDraweeView view) {
            if ("res".equals(uri.getScheme())) {
                view.setImageResource(Integer.parseInt(uri.getLastPathSegment()));
                return;
            }
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream in = new URL(uri.toString()).openStream();
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                    } catch (Exception e) {
                        Log.w("SimpleDraweeView", "Image not loaded: " + uri, e);
                        if (retainImageOnFailure) return;
                    }
                    // A failed load shows no image.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view.getController() == Controller.this) view.setImageBitmap(bitmap);
                        }
                    });
                }
            }).start();
        }
    }
}
