/*
 * Stand-in for the card library's card, which no registry serves under this name: a card made
 * with a context.
 */
package it.gmariotti.cardslib.library.a;

import android.content.Context;

public class b_2 {
    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    /** The context that the card was made with. */
    public Context m() {
        return context;
    }
}
