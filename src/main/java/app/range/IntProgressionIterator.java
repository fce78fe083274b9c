package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates first, first + step, ... up to last. last must be reachable from first in whole steps,
 * as IntProgression makes it, so the walk stops on last exactly and never overflows.
 */
public final class IntProgressionIterator implements Iterator<Integer> {
    private final int last;
    private final int step;
    private boolean hasNext;
    private int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        // Empty when the step points away from last, for example 1 to 0 by 1.
        this.hasNext = step > 0 ? first <= last : first >= last;
        this.next = first;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override // java.util.Iterator
    public final Integer next() {
        if (!this.hasNext) {
            throw new NoSuchElementException();
        }
        int value = this.next;
        if (value == this.last) {
            this.hasNext = false;
        } else {
            this.next += this.step;
        }
        return value;
    }
}
