/*
 * A list that is filled once and then finished: elements are added until the owner calls finish
 * and sets finished, after which the list is only read. A finished list that stayed empty is
 * replaced by the shared EMPTY list.
 */
package app.builders;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;
import java.util.RandomAccess;

public final class ResultList extends AbstractList<Object> implements RandomAccess, Serializable {

    /**
     * A finished list with no elements.
     */
    public static final ResultList EMPTY;

    static {
        EMPTY = new ResultList(0);
        EMPTY.finished = true;
    }

    private Object[] items;

    /**
     * The number of elements in the list.
     */
    public int count;

    /**
     * Set by the owner once the list is complete; from then on add and finish throw
     * UnsupportedOperationException.
     */
    public boolean finished;

    /**
     * An empty, open list with room for capacity elements before it grows.
     */
    public ResultList(int capacity) {
        this.items = new Object[capacity];
    }

    /**
     * Appends element at the end; addAll appends through this method too.
     */
    @Override
    public boolean add(Object element) {
        if (finished) {
            throw new UnsupportedOperationException();
        }
        if (count == items.length) {
            items = Arrays.copyOf(items, Math.max(count * 2, count + 1));
        }
        items[count++] = element;
        return true;
    }

    /**
     * Checks that the list is still open, throwing UnsupportedOperationException once finished is
     * set; the owner calls it right before setting finished.
     */
    public void finish() {
        if (finished) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The element at index; throws IndexOutOfBoundsException outside 0..count-1.
     */
    @Override
    public Object get(int index) {
        Objects.checkIndex(index, count);
        return items[index];
    }

    /**
     * The number of elements, the same as count.
     */
    @Override
    public int size() {
        return count;
    }

    /**
     * An iterator over the elements that starts before the element at index.
     */
    @Override
    public ResultListIterator listIterator(int index) {
        return new ResultListIterator(this, index);
    }
}
