package voice.encoder;

import java.util.List;

/**
 * Fields are public and mutable; PlaybackThread decrements remaining after each pass and drops the
 * job at zero.
 */
public final class EncodeJob {
  public List chunks = null;
  public int[] sizes = null;
  public int gap = 0;
  public int step = 1;
  public long remaining = Long.MAX_VALUE;

  private EncodeJob(List chunks, int[] sizes, long remaining, int gap, int step) {
    this.chunks = chunks;
    this.sizes = sizes;
    this.remaining = remaining;
    this.gap = gap;
    this.step = step;
  }

  // package-level entry to the private constructor; the last argument is ignored
  EncodeJob(List chunks, int[] sizes, long remaining, int gap, int step, byte marker) {
    this(chunks, sizes, remaining, gap, step);
  }
}
