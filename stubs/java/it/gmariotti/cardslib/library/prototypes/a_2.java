/*
 * Stand-in for the card library's card with a list, which no registry serves under this name:
 * A() builds the header from a(), runs the setup b() and takes the rows from c(); CardViewNative
 * shows them, each row in layout d() bound by a(row, view).
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2 extends b_2 {
    private i header;
    private List<c> rows = new ArrayList<c>();
    private boolean dividers = true;

    /** A row of the list. */
    public interface c {
    }

    /** Told when a row is tapped. */
    public interface d {
        void a(c row);
    }

    /** A row that can be tapped. */
    public static class a_3 implements c {
        private d listener;

        public a_3(b_2 card) {
        }

        /** Sets the listener told when this row is tapped. */
        public void a(d listener) {
            this.listener = listener;
        }

        public d getListener() {
            return listener;
        }
    }

    public a_2(Context context) {
        super(context);
    }

    /** Builds the card. */
    public void A() {
        header = a();
        b();
        rows = c();
    }

    protected abstract i a();

    protected abstract void b();

    protected abstract List<c> c();

    /** The layout of a row. */
    public abstract int d();

    /** Binds a row's inflated layout. */
    public abstract View a(c row, View view);

    /** Whether a divider stands between the rows. */
    public void a(boolean dividers) {
        this.dividers = dividers;
    }

    public i getHeader() {
        return header;
    }

    public List<c> getRows() {
        return rows;
    }

    public boolean hasDividers() {
        return dividers;
    }
}
