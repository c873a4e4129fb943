/*
 * List view of a drop-down whose selection highlight can be hidden, for example while the list is
 * touched, and shown again when an item is chosen. While hidden, the list behaves as in touch
 * mode, where a list draws no selection.
 */
package widget;

import android.content.Context;
import android.widget.ListView;

public class SelectionView extends ListView {
    private boolean listSelectionHidden;

    /**
     * A list in context, with its selection shown.
     */
    public SelectionView(Context context) {
        super(context);
    }

    /**
     * Hides the selection highlight when hidden is true and shows it again when false.
     */
    public void setListSelectionHidden(boolean hidden) {
        this.listSelectionHidden = hidden;
    }

    /**
     * True while the selection is hidden, otherwise the window's own touch mode.
     */
    @Override
    public boolean isInTouchMode() {
        return this.listSelectionHidden || super.isInTouchMode();
    }
}
