/*
 * Holder of a drop-down list: the popup whose list view SpinnerListener shows the selection of
 * again after an item is chosen.
 */
package widget;

public class ListHost {
    /** The list view of the drop-down, or null while it is not shown. */
    public SelectionView listView;
}
