/*
 * Orders Peak objects by ascending bin index; the analyser passed to the constructor is not used.
 */
package voice.decoder;

import java.util.Comparator;

final class PeakBinComparator implements Comparator {
    PeakBinComparator(SignalAnalyser2 analyser) {
    }

    @Override
    public final int compare(Object first, Object second) {
        Peak peak1 = (Peak) first;
        Peak peak2 = (Peak) second;
        return peak1.bin - peak2.bin;
    }
}
