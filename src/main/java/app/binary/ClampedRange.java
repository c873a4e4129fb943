/*
 * Holds a start and a length, storing any negative length as 0.
 */
package app.binary;

public final class ClampedRange {
  public final long start;

  public final long length;

  public ClampedRange(long start, long length) {
    this.start = start;
    this.length = Math.max(0L, length);
  }
}
