/*
 * Stand-in for the card library's card with a list, which no registry serves: init() builds the
 * header from initCardHeader(), runs initCard() and takes the rows from initChildren();
 * CardViewNative shows them, each row in layout getChildLayoutId() bound by setupChildView.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.ArrayList;
import java.util.List;

public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> rows = new ArrayList<ListObject>();
    private boolean dividers = true;

    /** A row of the list. */
    public interface ListObject {
    }

    /** Told when a row is tapped. */
    public interface OnItemClickListener {
        void onItemClick(ListObject row);
    }

    /** A row that can be tapped. */
    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        public DefaultListObject(Card card) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }

    public CardWithList(Context context) {
        super(context);
    }

    /** Builds the card. */
    public void init() {
        header = initCardHeader();
        initCard();
        rows = initChildren();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    /** The layout of a row. */
    public abstract int getChildLayoutId();

    /** Binds a row's inflated layout. */
    public abstract View setupChildView(ListObject row, View view);

    /** Whether a divider stands between the rows. */
    public void a(boolean dividers) {
        this.dividers = dividers;
    }

    public CardHeader getHeader() {
        return header;
    }

    public List<ListObject> getRows() {
        return rows;
    }

    public boolean hasDividers() {
        return dividers;
    }
}
