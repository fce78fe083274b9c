/*
 * An integer arithmetic progression from first toward last by a non-zero step. The constructor
 * rejects a zero step and Integer.MIN_VALUE, and it moves the end bound so that last is the final
 * value the steps actually land on. iterator() walks first to last by step using those adjusted
 * bounds.
 */
package app.range;

import java.util.Iterator;

public abstract class IntProgression implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.first = start;
        // Move the end so that it is reachable from the start in whole steps.
        if (step > 0) {
            // The mod corrections keep each remainder in [0, step) even for negative numbers.
            // Example: start 1, end 9, step 3 gives endMod 0 and startMod 1; diff is -1, corrected
            // to 2; last becomes 7, giving 1, 4, 7.
            int offset = 0;
            // If start is not below the end, no offset is applied, so an empty progression keeps
            // first greater than last.
            if (start < endInclusive) {
                int endMod = endInclusive % step;
                if (endMod < 0) {
                    endMod += step;
                }
                int startMod = start % step;
                if (startMod < 0) {
                    startMod += step;
                }
                int diff = (endMod - startMod) % step;
                if (diff < 0) {
                    diff += step;
                }
                offset = diff;
            }
            endInclusive -= offset;
        } else if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        } else {
            // This mirrors the positive case. Example: start 10, end 2, step -3 gives negatedStep
            // 3, startMod 1 and endMod 2; diff is -1, corrected to 2; last becomes 4, giving 10,
            // 7, 4.
            int offset = 0;
            if (start > endInclusive) {
                int negatedStep = -step;
                int startMod = start % negatedStep;
                if (startMod < 0) {
                    startMod += negatedStep;
                }
                int endMod = endInclusive % negatedStep;
                if (endMod < 0) {
                    endMod += negatedStep;
                }
                int diff = (startMod - endMod) % negatedStep;
                if (diff < 0) {
                    diff += negatedStep;
                }
                offset = diff;
            }
            endInclusive += offset;
        }
        this.last = endInclusive;
        this.step = step;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return new IntProgressionIterator(this.first, this.last, this.step);
    }
}
