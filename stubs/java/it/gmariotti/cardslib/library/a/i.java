/*
 * Stand-in for the card library's card header, which no registry serves under this name: a title
 * and the layout that shows it, bound by the subclass.
 */
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

public class i {
    private final int layoutId;
    /** The title. */
    protected String A;

    public i(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    /** Sets the title. */
    public void a(String title) {
        A = title;
    }

    /** Binds the inflated header layout; the subclass fills it. */
    public void a(View view) {
    }

    public int getLayoutId() {
        return layoutId;
    }
}
