package voice.decoder;

/**
 * Pairs a frame number with the peak seen in that frame.
 */
public final class TrackPoint {
    long frame;
    Peak peak;

    TrackPoint(long frame, Peak peak) {
        this.frame = frame;
        this.peak = peak;
    }
}
