/*
 * Stand-in for the card library's card view, which no registry serves: shows a card's header and
 * one view per row, and tells a row's listener when the row is tapped.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

/**
 * Lays out a CardWithList as a plain vertical stack rather than the library's card layout: the
 * header, then each row, with a one-pixel gray divider between rows; setCard here takes only a
 * CardWithList, where the library's takes any Card.
 */
public class CardViewNative extends LinearLayout {
    private CardWithList card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setCard(CardWithList card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = card.getHeader();
        if (header != null) {
            View view = inflater.inflate(header.getLayoutId(), this, false);
            header.setupInnerViewElements(view);
            addView(view);
        }
        for (final CardWithList.ListObject row : card.getRows()) {
            if (card.hasDividers() && getChildCount() > 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(Color.LTGRAY);
                addView(divider, LayoutParams.MATCH_PARENT, 1);
            }
            View view = card.setupChildView(row, inflater.inflate(card.getChildLayoutId(), this, false));
            if (row instanceof CardWithList.DefaultListObject && ((CardWithList.DefaultListObject) row).getOnItemClickListener() != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((CardWithList.DefaultListObject) row).getOnItemClickListener().onItemClick(row);
                    }
                });
            }
            addView(view);
        }
    }

    public CardWithList getCard() {
        return card;
    }

    /** Replaces the shown card with another. */
    public void replaceCard(CardWithList card) {
        setCard(card);
    }
}
