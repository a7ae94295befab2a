/*
 * Stand-in for the card library's card header, which no registry serves: a title and the layout
 * that shows it, bound by the subclass.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
    private final int layoutId;
    protected String mTitle;

    public CardHeader(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Binds the inflated header layout; the subclass fills it. */
    public void setupInnerViewElements(View view) {
    }

    public int getLayoutId() {
        return layoutId;
    }
}
