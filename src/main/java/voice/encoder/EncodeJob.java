/*
 * Holds one queued playback request: the codes, their frequency table, the repetitions still to
 * play, and the gap and step values. The fields are public so the playback thread can count
 * remaining down in place.
 */
package voice.encoder;

import java.util.List;

public final class EncodeJob {
  public List codes = null;
  public int[] frequencies = null;
  public int gap = 0;
  public int step = 1;
  /**
   * These defaults never survive, because the constructor overwrites all five fields.
   */
  public long remaining = Long.MAX_VALUE;

  private EncodeJob(List codes, int[] frequencies, long remaining, int gap, int step) {
    this.codes = codes;
    this.frequencies = frequencies;
    this.remaining = remaining;
    this.gap = gap;
    this.step = step;
  }

  // package-level entry to the private constructor; the last argument is ignored
  EncodeJob(List codes, int[] frequencies, long remaining, int gap, int step, byte marker) {
    this(codes, frequencies, remaining, gap, step);
  }
}
