/*
 * Walks a ResultList by position, forwards or backwards, without changing it.
 */
package app.builders;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class ResultListIterator implements ListIterator<Object> {

    /**
     * The list being walked.
     */
    public final ResultList list;

    /**
     * The position of the element that next() returns.
     */
    public int index;

    /**
     * An iterator over list that starts before the element at index.
     */
    public ResultListIterator(ResultList list, int index) {
        this.list = list;
        this.index = index;
    }

    /**
     * True while an element is left after the current position.
     */
    @Override
    public boolean hasNext() {
        return index < list.count;
    }

    /**
     * The next element; throws NoSuchElementException past the end.
     */
    @Override
    public Object next() {
        if (index >= list.count) {
            throw new NoSuchElementException();
        }
        return list.get(index++);
    }

    /**
     * True while an element is left before the current position.
     */
    @Override
    public boolean hasPrevious() {
        return index > 0;
    }

    /**
     * The previous element; throws NoSuchElementException before the start.
     */
    @Override
    public Object previous() {
        if (index <= 0) {
            throw new NoSuchElementException();
        }
        return list.get(--index);
    }

    /**
     * The position of the element that next() returns.
     */
    @Override
    public int nextIndex() {
        return index;
    }

    /**
     * The position of the element that previous() returns.
     */
    @Override
    public int previousIndex() {
        return index - 1;
    }

    /**
     * Not supported: the iterator only reads.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported: the iterator only reads.
     */
    @Override
    public void set(Object element) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported: the iterator only reads.
     */
    @Override
    public void add(Object element) {
        throw new UnsupportedOperationException();
    }
}
