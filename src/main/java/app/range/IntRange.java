/*
 * A closed integer range built on IntProgression's adjusted bounds. It is empty when first exceeds
 * last, and all empty ranges compare equal and share one hash.
 */
package app.range;

public final class IntRange extends IntProgression {

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj instanceof IntRange) {
            if (isEmpty() && ((IntRange) obj).isEmpty()) {
                return true;
            }
            IntRange intRange = (IntRange) obj;
            // Non-empty ranges compare only first and last, so step plays no part in equality.
            if (this.first == intRange.first && this.last == intRange.last) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // Example: 2..5 hashes to 2*31+5 = 67. An empty range always hashes to -1, which matches
        // equals treating all empty ranges as equal.
        return (this.first * 31) + this.last;
    }

    public final boolean isEmpty() {
        return this.first > this.last;
    }

    @Override // java.lang.Object
    public final String toString() {
        return this.first + ".." + this.last;
    }

    static {
        new IntRange(1, 0, 1);
    }

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }
}
