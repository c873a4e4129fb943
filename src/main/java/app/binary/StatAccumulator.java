/*
 * Keeps a running total plus five int buckets. add counts only amounts above zero toward total.
 */
package app.binary;

public final class StatAccumulator {
    public long total;
    public final int[] buckets;

    public StatAccumulator() {
        int[] buckets = new int[5];
        this.total = 0L;
        this.buckets = buckets;
    }

    /**
     * When accumulate is true, source is added element-wise and must have at least five elements.
     * When it is false, source is never read.
     */
    public final void add(long amount, int[] source, boolean accumulate) {
        if (amount > 0) {
            this.total += amount;
        }
        if (accumulate) {
            int[] buckets = this.buckets;
            int len = buckets.length;
            for (int i = 0; i < len; i++) {
                buckets[i] += source[i];
            }
        }
    }
}
