/*
 * Stand-in for the card library's card view, which no registry serves under this name: shows a
 * card's header and one view per row, and tells a row's listener when the row is tapped.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;

public class CardViewNative extends LinearLayout {
    private a_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setCard(a_2 card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        i header = card.getHeader();
        if (header != null) {
            View view = inflater.inflate(header.getLayoutId(), this, false);
            header.a(view);
            addView(view);
        }
        for (final a_2.c row : card.getRows()) {
            if (card.hasDividers() && getChildCount() > 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(Color.LTGRAY);
                addView(divider, LayoutParams.MATCH_PARENT, 1);
            }
            View view = card.a(row, inflater.inflate(card.d(), this, false));
            if (row instanceof a_2.a_3 && ((a_2.a_3) row).getListener() != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((a_2.a_3) row).getListener().a(row);
                    }
                });
            }
            addView(view);
        }
    }

    public a_2 getCard() {
        return card;
    }

    /** Replaces the shown card with another. */
    public void a(a_2 card) {
        setCard(card);
    }
}
