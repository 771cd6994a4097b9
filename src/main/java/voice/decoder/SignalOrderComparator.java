/*
 * Orders tracks by the frame of their first point, earliest first; when two tracks start on the
 * same frame, the one with more anchor hits comes first.
 */
package voice.decoder;

import java.util.Comparator;

final class SignalOrderComparator implements Comparator {
    SignalOrderComparator(SignalAnalyser2 analyser) {
    }

    @Override
    public final int compare(Object first, Object second) {
        final Track track1 = (Track) first;
        final Track track2 = (Track) second;
        int result;
        if ((result = (int) (((TrackPoint) track1.points.get(0)).frame - ((TrackPoint) track2.points.get(0)).frame)) == 0) {
            result = -(track1.anchorHits - track2.anchorHits);
        }

        return result;
    }
}
