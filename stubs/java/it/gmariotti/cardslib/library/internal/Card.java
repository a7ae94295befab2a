/*
 * Stand-in for the card library's card, which no registry serves: a card made with a context.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    private final Context context;

    public Card(Context context) {
        this.context = context;
    }

    /** The context that the card was made with. */
    public Context getContext() {
        return context;
    }
}
