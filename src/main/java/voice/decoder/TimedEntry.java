/*
 * Pairs a time value with a Peak, plus a next peak field that starts null.
 */
package voice.decoder;

final class TimedEntry {
    public long time;
    public Peak peak;
    public Peak next;

    TimedEntry(long time, Peak peak, Peak next) {
        this.time = time;
        this.peak = peak;
        this.next = null;
    }
}
