/*
 * Follows one frequency bin across frames, adding the nearest qualifying peak from each frame's
 * peak set to a point list. update takes one frame's peaks and either appends the match and
 * returns true, or sets endReason and returns false when the track should end. addPoint keeps the
 * best-score and best-strength indices, the kind and variant counters and the miss count that
 * update's end rules read. trim cuts a long track down to a short run of consecutive frames around
 * its best point, leaving tail on the full list.
 */
package voice.decoder;

import java.util.Iterator;
import java.util.Set;

final class Track implements Comparable {
    int bin;
    boolean done = false;
    int absorbedBy = -1;
    /**
     * Counts points whose peak lies exactly on bin; addPoint updates it.
     */
    int anchorHits = 0;
    int number;
    /**
     * Count of appended peaks with kind 1; update's end rules compare it against 0 and 2.
     */
    int kindOnes;
    /**
     * Count of appended peaks with variant 1, used the same way as kindOnes.
     */
    int variantOnes;
    PointList points;
    /**
     * Starts as the same list object as points; since trim swaps a new list into points, tail
     * keeps the points appended before trimming.
     */
    PointList tail;
    /**
     * -1 means nothing is cached yet; meanDistance stores its first result here.
     */
    private float cachedMean = -1.0F;
    /**
     * Consecutive frames without a match; addPoint resets it and update ends the track at two.
     */
    private int misses = 0;
    /**
     * lastKind and lastVariant start at 1, so the first appended point cannot meet update's
     * two-kind-2-in-a-row checks.
     */
    private int lastKind = 1;
    private int lastVariant = 1;
    /**
     * Index of the highest-scoring point, the earliest one on ties; -1 while the track is empty.
     */
    private int peakIndex = -1;
    /**
     * Index of the point with the greatest strength, chosen the same way as peakIndex.
     */
    private int strongestIndex = -1;
    /**
     * Set from update's isPeak after each append and to true after a miss; the first code-5 rule
     * reads it.
     */
    private boolean previousRising = false;
    /**
     * 0 while live; update sets 1 for two misses, 2 to 6 for score and kind patterns, and 8 for a
     * jump of more than five bins.
     */
    int endReason;

    /**
     * Creates the track and appends its first point, which sets peakIndex and strongestIndex to 0.
     */
    Track(int bin, long frame, Peak peak) {
        this(bin);
        this.append(frame, peak);
    }

    Track(int bin) {
        this.number = 0;
        this.kindOnes = 0;
        this.variantOnes = 0;
        this.points = new PointList();
        this.tail = this.points;
        this.endReason = 0;
        this.bin = bin;
    }

    /**
     * Inclusive frame span of points: frames 10 through 14 give 14 - 10 + 1 = 5, and gaps count
     * toward the span.
     */
    public final long headDuration() {
        return ((TrackPoint) this.points.last()).frame - ((TrackPoint) this.points.get(0)).frame + 1L;
    }

    /**
     * The same span over tail, which after trim still covers the untrimmed points.
     */
    public final long tailDuration() {
        return ((TrackPoint) this.tail.last()).frame - ((TrackPoint) this.tail.get(0)).frame + 1L;
    }

    /**
     * Average absolute bin offset of the points from the track's bin: bin 100 with point bins 99,
     * 100 and 102 gives (1 + 0 + 2) / 3 = 1.0. Later calls return the cached value without
     * rescanning points.
     */
    public final float meanDistance() {
        if (this.cachedMean >= 0.0F) {
            return this.cachedMean;
        } else {
            float sum = 0.0F;

            for (int i = 0; i < this.points.size(); ++i) {
                sum += (float) Math.abs(this.bin - ((TrackPoint) this.points.get(i)).peak.bin);
            }

            this.cachedMean = sum / (float) this.points.size();
            return this.cachedMean;
        }
    }

    /**
     * Handles one frame: picks the peak closest to bin within five bins, then applies the end
     * rules in order before appending it. Codes 3 and 4 append the final peak before returning
     * false; the other end rules return without appending.
     */
    public final boolean update(long frame, Set peaks) {
        int bestDistance = Integer.MAX_VALUE;
        Peak closestPeak = null;
        Iterator it = peaks.iterator();

        while (it.hasNext()) {
            Peak peak = (Peak) it.next();
            int distance = Math.abs(this.bin - peak.bin);
            // Strictly closer wins, so ties keep the first peak the iterator yields: bin 100 with
            // peaks at 97 and 104 picks 97 (distance 3 against 4), and a peak at 106 is ignored.
            if (distance <= 5 && distance < bestDistance) {
                bestDistance = distance;
                closestPeak = peak;
            }
        }

        if (closestPeak != null) {
            // The match must also lie within five bins of the last point's peak: bin 100, last
            // point at 95 and a match at 101 give 6, which ends the track with code 8.
            if (this.points.size() > 0 && Math.abs(((TrackPoint) this.points.last()).peak.bin - closestPeak.bin) > 5) {
                this.endReason = 8;
                return false;
            }

            boolean isPeak = false;
            // True when the last two scores fell and the new score stays below the second-to-last:
            // scores 5, 3 then 4 give true, and 3, 5 then 4 give false.
            if (this.points.size() >= 2
                    && ((TrackPoint) this.points.get(this.points.size() - 2)).peak.score
                    > ((TrackPoint) this.points.get(this.points.size() - 1)).peak.score
                    && (((TrackPoint) this.points.get(this.points.size() - 1)).peak.score > closestPeak.score
                    || ((TrackPoint) this.points.get(this.points.size() - 2)).peak.score > closestPeak.score)) {
                isPeak = true;
            }

            // A three-point track of only kind-2 peaks with no variant-1 points ends with code 2,
            // without appending, once its score has turned down.
            if (isPeak
                    && this.variantOnes == 0
                    && this.points.size() == 2
                    && closestPeak.kind == 2
                    && ((TrackPoint) this.points.last()).peak.kind == 2
                    && ((TrackPoint) this.points.get(0)).peak.kind == 2) {
                this.endReason = 2;
                return false;
            }

            // Two kind-2 peaks in a row end the track once it has two kind-1 points (code 3), or
            // two variant-1 points with the last two variants both 2 (code 4).
            if (closestPeak.kind == 2 && this.lastKind == 2) {
                if (this.kindOnes >= 2) {
                    this.append(frame, closestPeak);
                    this.endReason = 3;
                    return false;
                }

                if (this.variantOnes >= 2 && this.lastVariant == 2 && closestPeak.variant == 2) {
                    this.append(frame, closestPeak);
                    this.endReason = 4;
                    return false;
                }
            }

            // After a turning point or a miss, a rising score ends the track with code 5 if the
            // last peak is kind 2 while kind-1 points exist, or, with no kind-1 but some variant-1
            // points, if the last peak is variant 2.
            if (this.points.size() > 0
                    && this.previousRising
                    && ((TrackPoint) this.points.last()).peak.score < closestPeak.score
                    && (this.kindOnes > 0 && ((TrackPoint) this.points.last()).peak.kind == 2
                    || this.kindOnes == 0 && this.variantOnes > 0 && ((TrackPoint) this.points.last()).peak.variant == 2)) {
                this.endReason = 5;
                return false;
            }

            // On tracks of six or more points, a one-point dip in score followed by a kind-2 peak
            // also ends with code 5: scores 6, 4 then 5 qualify.
            if (this.points.size() >= 6
                    && ((TrackPoint) this.points.last()).peak.score
                    < ((TrackPoint) this.points.get(this.points.size() - 2)).peak.score
                    && ((TrackPoint) this.points.last()).peak.score < closestPeak.score
                    && closestPeak.kind == 2) {
                this.endReason = 5;
                return false;
            }

            // More than three points whose last three kinds run 1, 1, 2 end with code 6 when the
            // new peak is kind 1 again.
            if (this.points.size() > 3
                    && closestPeak.kind == 1
                    && ((TrackPoint) this.points.last()).peak.kind == 2
                    && ((TrackPoint) this.points.get(this.points.size() - 2)).peak.kind == 1
                    && ((TrackPoint) this.points.get(this.points.size() - 3)).peak.kind == 1) {
                this.endReason = 6;
                return false;
            }

            this.append(frame, closestPeak);
            // Kept for the next call's first code-5 rule.
            this.previousRising = isPeak;
            return true;
        } else {
            // One frame without a match keeps the track alive; only addPoint resets misses, so two
            // empty frames in a row end it with code 1.
            this.previousRising = true;
            ++this.misses;
            if (this.misses >= 2) {
                this.endReason = 1;
                return false;
            } else {
                return true;
            }
        }
    }

    public final void append(long frame, Peak peak) {
        this.addPoint(new TrackPoint(frame, peak));
    }

    /**
     * Tracks spanning five frames or fewer are kept whole. Longer ones are cut to a run grown
     * outward from the best-score point, or from the strongest point when the best-score point is
     * variant 2 and variant-1 points exist.
     */
    public final Track trim() {
        if (((TrackPoint) this.points.last()).frame - ((TrackPoint) this.points.get(0)).frame + 1L <= 5L) {
            return this;
        } else {
            int start = this.peakIndex;
            int end = this.peakIndex;
            if (((TrackPoint) this.points.get(this.peakIndex)).peak.variant == 2 && this.variantOnes > 0) {
                start = end = this.strongestIndex;
            }

            while (start >= 0 || end < this.points.size()) {
                Peak before = null;
                Peak after = null;
                // A neighbour counts only if it is exactly one frame away, so growth stops at any
                // gap in frames.
                if (start - 1 >= 0 && ((TrackPoint) this.points.get(start)).frame - ((TrackPoint) this.points.get(start - 1)).frame == 1L) {
                    before = ((TrackPoint) this.points.get(start - 1)).peak;
                }

                if (end + 1 < this.points.size() && ((TrackPoint) this.points.get(end + 1)).frame - ((TrackPoint) this.points.get(end)).frame == 1L) {
                    after = ((TrackPoint) this.points.get(end + 1)).peak;
                }

                // Grows toward the only side that has a neighbour; with both sides, prefers the
                // variant-1 side, otherwise the greater strength with ties going left; with
                // neither, stops.
                if (before != null && after == null) {
                    --start;
                } else if (before != null || after == null) {
                    if (before == null || after == null) {
                        break;
                    }

                    if (before.variant == 1 && after.variant == 2) {
                        --start;
                    } else if (before.variant == 2 && after.variant == 1) {
                        ++end;
                    } else {
                        if (before.strength >= after.strength) {
                            --start;
                        } else {
                            ++end;
                        }
                    }
                } else {
                    ++end;
                }

                // Each step adds one point, so in a run without gaps the loop stops after four
                // steps with five points, such as frames 3 to 7 around a best point at frame 5.
                if (((TrackPoint) this.points.get(end)).frame - ((TrackPoint) this.points.get(start)).frame + 1L >= 5L) {
                    break;
                }
            }

            // Copies the chosen range into a new list; tail still holds the old one.
            PointList trimmed = new PointList(end - start + 1);

            for (int i = start; i <= end; ++i) {
                trimmed.add(this.points.get(i));
            }

            this.points = trimmed;
            return this;
        }
    }

    /**
     * Best indices move only on a strictly greater value, so ties keep the earlier point; an index
     * out of range for the current list, as after trim, is replaced by the new point's index.
     */
    public final void addPoint(TrackPoint point) {
        this.points.add(point);
        if (this.peakIndex < 0
                || this.peakIndex >= this.points.size()
                || point.peak.score > ((TrackPoint) this.points.get(this.peakIndex)).peak.score) {
            this.peakIndex = this.points.size() - 1;
        }

        if (this.strongestIndex < 0
                || this.strongestIndex >= this.points.size()
                || point.peak.strength > ((TrackPoint) this.points.get(this.strongestIndex)).peak.strength) {
            this.strongestIndex = this.points.size() - 1;
        }

        Peak peak = point.peak;
        if (peak.kind == 1) {
            ++this.kindOnes;
        }

        if (peak.variant == 1) {
            ++this.variantOnes;
        }

        // A match clears the miss count, so update's two-miss rule needs misses in consecutive
        // frames.
        this.misses = 0;
        this.lastKind = peak.kind;
        this.lastVariant = peak.variant;
        if (this.bin == peak.bin) {
            ++this.anchorHits;
        }
    }

    @Override
    public final int compareTo(Object other) {
        Track otherTrack = (Track) other;
        return this.bin - otherTrack.bin;
    }
}
