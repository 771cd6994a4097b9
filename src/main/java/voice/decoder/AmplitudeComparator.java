/*
 * Orders Peak objects by ascending score; equal scores of distinct peaks are ordered by hash code
 * difference, so a TreeSet keeps both instead of dropping one.
 */
package voice.decoder;

import java.util.Comparator;

final class AmplitudeComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        final Peak peak1 = (Peak) first;
        final Peak peak2 = (Peak) second;
        double difference;
        if ((difference = peak1.score - peak2.score) > 0.0D) {
            return 1;
        } else if (difference == 0.0D) {
            return peak1 == peak2 ? 0 : peak1.hashCode() - peak2.hashCode();
        } else {
            return -1;
        }
    }
}
