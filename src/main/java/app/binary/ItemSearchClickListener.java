/*
 * Handles a click on one entry of the keyword list by selecting that entry and redrawing. It
 * captures the shared state holder, the filter draft, the search field, the item and row lists,
 * and the containers at creation. A click stores the index, reapplies the filter to the lists and
 * then re-renders the keyword list, all through MainActivity static helpers.
 */
package app.binary;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.m1i.lli.MainActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Ref;

public final class ItemSearchClickListener implements View.OnClickListener {
    public final Ref.IntRef holder;
    public final int index;
    public final KeywordRuleDraft filterState;
    public final EditText searchField;
    public final List allItems;
    public final List visibleItems;
    public final ArrayList allRows;
    public final ArrayList visibleRows;
    public final TextView countLabel;
    public final LinearLayout listContainer;
    public final LinearLayout summaryContainer;
    public final ArrayList sortedItems;
    public final MainActivity activity;

    public ItemSearchClickListener(Ref.IntRef holder, int index, KeywordRuleDraft filterState, EditText searchField, List allItems, List visibleItems, ArrayList allRows, ArrayList visibleRows, TextView countLabel, LinearLayout listContainer, LinearLayout summaryContainer, ArrayList sortedItems, MainActivity activity) {
        this.holder = holder;
        this.index = index;
        this.filterState = filterState;
        this.searchField = searchField;
        this.allItems = allItems;
        this.visibleItems = visibleItems;
        this.allRows = allRows;
        this.visibleRows = visibleRows;
        this.countLabel = countLabel;
        this.listContainer = listContainer;
        this.summaryContainer = summaryContainer;
        this.sortedItems = sortedItems;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The selection is written into the shared holder before either helper runs, and the
        // holder is what renderKeywordList receives.
        this.holder.element = this.index;
        // The filter is applied first, then the list is rendered from the same list instances, so
        // the order of the two calls matters.
        MainActivity.bindKeywordForm(this.searchField, this.allItems, this.visibleItems, this.allRows, this.visibleRows, this.countLabel, this.listContainer, this.filterState);
        MainActivity.renderKeywordList(this.searchField, this.activity, this.holder, this.sortedItems, this.allItems, this.allRows, this.visibleItems, this.visibleRows, this.countLabel, this.summaryContainer, this.listContainer);
    }
}
