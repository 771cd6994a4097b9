/*
 * Detects a sequence of tones across spectrum frames and decodes it into table indices and hex
 * characters. Each analyse call folds one frame into 1250 coarse bins and picks the strongest
 * bins. When the strongest bin clears a self-calibrated peak-to-average threshold, it is fed to
 * Track objects that follow a tone across frames. Ended tracks collect in validSignals, and
 * frameMap keeps each frame's strongest bin for the last 200 frames. A null frame, or seven frames
 * without a detection, ends the message: overlaps are resolved, the span between the start and end
 * marker tones is cut out, long tracks are split and gaps are filled to fit the measured symbol
 * length, and each track's bin is matched to the frequency table.
 */
package voice.decoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import voice.Logger;

public class SignalAnalyser2 {

    /**
     * Receives the start and stop callbacks; when it is null, results are only logged.
     */
    RecognitionListener listener;

    /**
     * Tone frequencies in Hz. The first and last entries act as message start and end markers, and
     * the entries between them are decoded as data. At least three entries are needed because
     * pitchDistance reads entry 2.
     */
    private int[] frequencies = null;
    private int lowFrequency = 14800;
    private int highFrequency = 18800;

    /**
     * Coarse-bin bounds of the search band, recomputed from lowFrequency and highFrequency on
     * every frame.
     */
    private int lowBin = 0;
    private int highBin = 0;

    /**
     * toBin of each entry of frequencies, built on the first frame; frequencies must be ascending
     * so this array is sorted for Arrays.binarySearch.
     */
    private int[] binFrequencies = null;


    private final static char[] HEX_DIGITS = new char[]
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};


    private int analysisCount = 0;
    /**
     * Finished tracks of the current message, held until the message ends and cleared afterwards.
     */
    private List validSignals = new ArrayList();
    /**
     * Tracks still being extended; as a TreeSet, it orders and finds tracks through Track's own
     * compareTo.
     */
    private TreeSet activeTracks = new TreeSet();
    /**
     * Tracks that ended on the latest detected frame with variantOnes of at least 2. New peaks
     * within 5 bins of them start no track, and live tracks that close to them are closed.
     */
    private List recentSignals = new ArrayList(20);

    /**
     * Incremented before use, so the first frame is 1 and frameMap keys start at 1.
     */
    private long frameIndex = 0;
    private long lastTimeMillis = 0;

    /**
     * toBin spreads the 22000 Hz above 50 Hz over this many bins, so each bin covers 22000 / 1250
     * = 17.6 Hz.
     */
    private int binCount = 1250;
    /**
     * Per-frame coarse spectrum indexed by toBin; an entry stays null when no FFT index fell into
     * it.
     */
    private Peak[] spectrum = new Peak[binCount];

    private float spectrumSum = 0;
    /**
     * Number of symbols a message is expected to carry; it is also the minimum track count for
     * decoding and the target of gap filling.
     */
    private int signalLimit = 10;

    /**
     * Sample rate in Hz assumed when mapping FFT indices to Hz and when deriving the frame rate.
     */
    private float referenceRate = 44100f;
    private int frameSize = 0;
    private int frameOffset = 0;
    int startBin = 0;
    int endBin = 0;
    private int pitchDistance;

    private int maxHistory = 200;
    /**
     * Number of the last frame dropped from frameMap, or -1 before any drop; every frame above it
     * still has an entry, which later lookups rely on.
     */
    private long lastRemovedFrame = -1;
    private Map frameMap = new HashMap(350);
    private StringBuffer logBuffer = new StringBuffer(20480);
    /**
     * Until thresholdReady, ratioThreshold is a fixed 3.3 * 1.4 = 4.62; after calibration it
     * becomes the measured mean ratio times 9.7.
     */
    private boolean thresholdReady = false;
    private int thresholdWindow = 50;
    private List ratioHistory = new ArrayList(100);
    private double ratioMean = 3.3;
    private double ratioThreshold = ratioMean * 1.4;


    private long lastSignalFrame = 0;
    /**
     * Last frame whose peak ratio reached ratioThreshold; seven frames past it end the message.
     */
    private long lastActiveFrame = 0;


    private ByteArrayOutputStream output = null;
    boolean ready = false;
    /**
     * Tracks needed to attempt decoding, copied from signalLimit (10) when the object is built.
     */
    private int minSignals = signalLimit;
    private StringBuffer messageBuffer = new StringBuffer();
    /**
     * Set when the start callback fires; a failure callback is sent only while it is set.
     */
    private boolean started = false;


    private Comparator amplitudeComparator = new AmplitudeComparator();
    /**
     * peaks holds the frame's detected peak (at most one) and topPeaks the two strongest bins.
     * Both sort by score through amplitudeComparator, so first() is the weaker entry.
     */
    private TreeSet peaks, topPeaks;


    /**
     * frameSize - frameOffset is the hop between frames, used later to derive the frame rate.
     */
    public SignalAnalyser2(int[] frequencies,
                           int lowFrequency,
                           int highFrequency,
                           int frameSize,
                           int frameOffset) {
        new PeakBinComparator(this);
        peaks = new TreeSet(amplitudeComparator);
        topPeaks = new TreeSet(amplitudeComparator);
        this.frequencies = frequencies;
        this.lowFrequency = lowFrequency;
        this.highFrequency = highFrequency;
        this.frameSize = frameSize;
        this.frameOffset = frameOffset;
        // Bins here scale by frameSize/44100 with integer division; for example 14800 * 1024 /
        // 44100 gives 343, which differs from the toBin scale used for spectrum.
        startBin = this.lowFrequency * this.frameSize / 44100;
        endBin = this.highFrequency * this.frameSize / 44100;
    }


    /**
     * Processes one frame of FFT magnitudes, or ends the message when data is null; fftSize
     * converts an index of data to Hz. The listener gets onStartRecognition once more than three
     * tracks are finished, and onStopRecognition with codes or an error code when the message
     * ends.
     */
    public final void analyse(final float[] data,
                              final int fftSize) {
        final boolean endOfInput = data == null;
        // Captured before this frame, so the start callback fires only on the frame that pushes
        // the count past three.
        final boolean startChecked = validSignals.size() > 3;
        boolean stopChecked = false;
        if (!endOfInput) {
            frameIndex = frameIndex + 1;
            lastTimeMillis = System.currentTimeMillis();

            //只保留最近的若干帧
            if (frameMap.size() >= maxHistory) {
                // Frames are dropped in order 1, 2, 3 and so on; frame 201 drops frame 1. Since
                // every frame also adds one entry, the map then stays at 200 entries.
                if (lastRemovedFrame < 0) lastRemovedFrame = 1;
                else lastRemovedFrame = lastRemovedFrame + 1;
                frameMap.remove(lastRemovedFrame);

            }

            Peak third = null;
            Peak second = null;
            Peak first = null;

            double maxAmp = 0;
            // Built lazily on the first frame; pitchDistance needs at least three table entries.
            if (binFrequencies == null) {
                binFrequencies = new int[frequencies.length];
                for (int i = 0; i < frequencies.length; i++) {
                    binFrequencies[i] = toBin(frequencies[i]);
                }
                pitchDistance = binFrequencies[2] - binFrequencies[1];
            }

            // Cleared every frame so that bins from the previous frame don't add in.
            Arrays.fill(spectrum, null);

            //把频谱数据累加到对应的频率格里
            for (int j = startBin; j < endBin && j < data.length; j++) {
                // With 44100 Hz and fftSize 1024, j = 350 is 15073 Hz and lands in coarse bin 854.
                // Indices that map to the same bin add up there.
                int s = toBin((double) (this.referenceRate * j) / fftSize);

                if (spectrum[s] == null) {
                    spectrum[s] = new Peak(s, 0, 0);
                }

                spectrum[s].score = spectrum[s].score + data[j];

                if (first == null || spectrum[s].score > first.score) {
                    first = spectrum[s];
                }
            }
            if (first != null) {
                maxAmp = first.score;
                first.kind = 1;
                first.variant = 1;
            }
            peaks.clear();
            topPeaks.clear();
            // With 14800 and 18800 Hz, these are bins 839 and 1066.
            lowBin = toBin(lowFrequency);
            highBin = toBin(highFrequency);

            logBuffer.setLength(0);
            spectrumSum = 0;
            for (int j = lowBin; j <= highBin && j < spectrum.length; j++) {
                if (spectrum[j] != null) {
                    spectrumSum = spectrumSum + spectrum[j].score;
                    // Keeps the two largest scores: once two are held, a bin replaces the weaker
                    // one (first()) only when it beats it.
                    if (topPeaks.size() < 2
                            || spectrum[j].score > ((Peak) topPeaks.first()).score) {
                        if (topPeaks.size() >= 2)
                            topPeaks.pollFirst();
                        topPeaks.add(spectrum[j]);
                    }
                    // second is the strongest bin more than 5 bins (about 88 Hz) from first, so
                    // bins right next to the main tone are passed over.
                    if (Math.abs(first.bin - spectrum[j].bin) > 5
                            && (second == null || spectrum[j].score > second.score)) {
                        second = spectrum[j];
                    }

                }

            }
            second.kind = 2;
            second.variant = 2;

            // third is the strongest bin more than 5 bins from both first and second.
            for (int i = lowBin; i <= highBin && i < spectrum.length; i++) {
                if (spectrum[i] == null
                        || Math.abs(first.bin - spectrum[i].bin) <= 5
                        || Math.abs(second.bin - spectrum[i].bin) <= 5)
                    continue;
                if (third == null
                        || spectrum[i].score > third.score) {
                    third = spectrum[i];
                }
            }
            third.kind = 2;
            third.variant = 2;

            //去掉最强的两个格后的平均值
            float spectrumAverage = (spectrumSum - ((Peak) topPeaks.first()).score - (((Peak) topPeaks.last()).score)) / (highBin - lowBin - 1);
            // How far the strongest bin stands above the band's average; for example, a maximum of
            // 50 over an average of 2 gives 25.
            double ratio = maxAmp / spectrumAverage;
            boolean valueDetected = ratio >= ratioThreshold;

            //用最初若干帧的峰值比估算阈值
            if (thresholdReady == false) {
                // Once 50 ratios are collected, the next frame sets the threshold to their mean
                // times 9.7; a mean of 2.0 gives 19.4.
                if (ratioHistory.size() >= thresholdWindow) {
                    double total = 0;
                    for (int i1 = 0; i1 < ratioHistory.size(); i1++) {
                        total = total + (Double) ratioHistory.get(i1);
                    }

                    ratioMean = total / ratioHistory.size();
                    ratioThreshold = ratioMean * 9.7;
                    thresholdReady = true;
                } else {
                    // Any ratio of 12 or more discards the collected history, so calibration needs
                    // 50 consecutive frames below 12.
                    if (ratio < 12) {
                        ratioHistory.add(ratio);
                    } else {
                        ratioHistory.clear();
                    }
                }
            }

            float firstScore = first.score;
            float secondScore = second.score;
            float thirdScore = third.score;
            // strength relates the three main bins: first is divided by second, while second and
            // third are divided by first.
            first.strength = firstScore / secondScore;
            second.strength = secondScore / firstScore;
            third.strength = thirdScore / firstScore;
            // Only the strongest bin can become a detected peak, using the same comparison as
            // valueDetected in product form.
            if (first.score >= spectrumAverage * ratioThreshold) {
                peaks.add(first);
            }

            // Every frame records its time and strongest bin, whether or not a peak was detected;
            // history replay and gap filling read these back.
            frameMap.put(frameIndex, new TimedEntry(lastTimeMillis, first, null));
            // Tracks are only advanced, ended or started on frames with a detected peak; other
            // frames leave them untouched.
            if (peaks.size() > 0) {
                recentSignals.clear();
                for (Iterator it = activeTracks.iterator(); it.hasNext(); ) {
                    Track track = (Track) it.next();

                    // A false update closes the track. It is kept only if its head lasted at least
                    // 3 and its last point is still in frameMap, so later frame lookups succeed.
                    if (track.update(frameIndex, peaks) == false) {
                        if (track.headDuration() >= 3 && ((TrackPoint) track.points.last()).frame > lastRemovedFrame) {
                            lastSignalFrame = frameIndex;
                            validSignals.add(track.trim());
                            if (track.variantOnes >= 2)
                                recentSignals.add(track);
                        }
                        it.remove();
                    }
                }

                //检查一个频率是都刚结束的Track的影响
                for (Iterator it = activeTracks.iterator(); it.hasNext(); ) {
                    Track track = (Track) it.next();

                    // A live track within 5 bins of a track that just ended is closed with
                    // endReason 7 and kept if its head lasted at least 3. With kindOnes of at
                    // least 2, the frames of both tracks are logged.
                    for (int i = 0; i < recentSignals.size(); i++) {
                        Track t = (Track) recentSignals.get(i);
                        if (Math.abs(track.bin - t.bin) > 5) continue;
                        track.endReason = 7;
                        if (track.headDuration() >= 3) {
                            lastSignalFrame = frameIndex;
                            validSignals.add(track.trim());
                        }
                        it.remove();
                        if (track.kindOnes >= 2) {
                            messageBuffer.setLength(0);
                            messageBuffer.append("warning:").append(t.bin).append(" checked cause ").append(track.bin).append(" removed:");
                            for (Iterator pointIterator = t.points.iterator(); pointIterator.hasNext(); ) {
                                TrackPoint p = (TrackPoint) pointIterator.next();
                                TimedEntry entry = (TimedEntry) frameMap.get(p.frame);
                                messageBuffer.append(p.frame)
                                        .append("(")
                                        .append(entry == null ? "" : entry.peak.bin + (entry.next == null ? "" : ":" + entry.next.bin + "=" + String.format("%.1f", entry.peak.score / entry.next.score)))
                                        .append("),");
                            }
                            messageBuffer.append("->");
                            for (Iterator pointIterator = track.points.iterator(); pointIterator.hasNext(); ) {
                                TrackPoint p = (TrackPoint) pointIterator.next();
                                TimedEntry entry = (TimedEntry) frameMap.get(p.frame);
                                messageBuffer.append(p.frame)
                                        .append("(")
                                        .append(entry == null ? "" : entry.peak.bin + (entry.next == null ? "" : ":" + entry.next.bin + "=" + String.format("%.1f", entry.peak.score / entry.next.score)))
                                        .append("),");
                            }
                            log(messageBuffer.toString());
                        }
                        // Leaves the inner loop after the removal, so the removed track is not
                        // tested again.
                        break;
                    }

                    if (stopChecked == false) {
                        stopChecked = track.tailDuration() >= 5;
                    }
                }


                // One probe reused for every peak: contains finds a live track through Track's
                // compareTo, with the probe's bin set to the peak's bin.
                Track lookupTrack = new Track(0);

                for (Iterator it = peaks.iterator(); it.hasNext(); ) {
                    Peak peak1 = (Peak) it.next();
                    lookupTrack.bin = peak1.bin;

                    boolean continued = false;
                    // A peak within 5 bins of a track that ended on this frame starts no new
                    // track.
                    for (int i = 0; i < recentSignals.size(); i++) {
                        if (Math.abs(lookupTrack.bin - ((Track) recentSignals.get(i)).bin) <= 5) {
                            continued = true;
                            break;
                        }
                    }
                    if (continued) continue;

                    if (activeTracks.contains(lookupTrack)) continue;

                    Track newTrack = new Track(peak1.bin);
                    //要从相邻的track中去某些过去的片断作历史数据
                    long startFrame = Long.MAX_VALUE;
                    for (Iterator trackIterator = activeTracks.iterator(); trackIterator.hasNext(); ) {
                        Track track = (Track) trackIterator.next();
                        if (Math.abs(track.bin - newTrack.bin) > 4)
                            continue;
                        PointList points = track.points;
                        long v = ((TrackPoint) points.get(0)).frame;
                        // Only starts above lastRemovedFrame count, since every frame from there
                        // to the current one has a frameMap entry for the replay below to read.
                        if (v < startFrame && v > lastRemovedFrame) {
                            startFrame = v;
                        }
                    }

                    if (startFrame < Long.MAX_VALUE) {
                        Set tempSet = new TreeSet(amplitudeComparator);
                        // Replays the stored peaks from that start up to the previous frame, so
                        // the new track shares its neighbour's history. A frame it can't continue
                        // on clears what it had, and it starts over.
                        for (long i = startFrame; i < frameIndex; i++) {
                            tempSet.clear();
                            TimedEntry entry = (TimedEntry) frameMap.get(i);
                            tempSet.add(entry.peak);
                            if (entry.next != null) {
                                tempSet.add(entry.next);
                            }

                            if (newTrack.update(i, tempSet) == false) {
                                newTrack.points.clear();
                            }

                        }
                    }

                    // The current frame is appended last, after any replayed history.
                    newTrack.append(frameIndex, peak1);
                    activeTracks.add(newTrack);
                }

            }

            if (valueDetected)
                lastActiveFrame = frameIndex;

            // Fires once per message, on the frame where finished tracks first exceed three.
            if (startChecked == false && validSignals.size() > 3) {
                started = true;
                if (listener != null) {
                    listener.onStartRecognition();
                }
            }
            int noticeDuration = 7;
            // Seven frames since lastActiveFrame end the message; a last detection at frame 40
            // ends it on frame 47.
            stopChecked = frameIndex - lastActiveFrame >= noticeDuration;
        }


        // Runs on end of input or on the silence timeout. Later silent frames run it again, but if
        // nothing was collected in between they only reset state.
        if (endOfInput || stopChecked) {
            // Stays 100 unless decoding reaches its end, and becomes 101 when the start and end
            // markers can't be placed.
            int error = 100;
            // Tracks still running are closed as they are, and kept when their head lasted at
            // least 3.
            for (Iterator it = activeTracks.iterator(); it.hasNext(); ) {
                Track track = (Track) it.next();
                if (track.headDuration() >= 3) {
                    validSignals.add(track.trim());
                }
            }


            List usedSignals = new ArrayList(validSignals.size());
            // Fewer than minSignals finished tracks discards the message without decoding.
            if (validSignals.size() >= minSignals) {
                String type = stopChecked ? "频率被截断" : "信号被截断";
                log("结束频率检查，开始信号识别:" + type);
                // Sorted by first frame, so each track is compared only with up to four tracks
                // that start after it.
                Collections.sort(validSignals, new SignalOrderComparator(this));
                int usedCount = 0;
                int maxConnectedTracks = 4;

                int n = validSignals.size();
                //与后面的几个信号比较重叠程度，标记被覆盖的信号
                for (int i = 0; i < n; i++) {
                    Track trackI = (Track) validSignals.get(i);

                    // The window is capped at the list end; with n = 12 and i = 10, only j = 11 is
                    // checked.
                    int maxI = i + maxConnectedTracks;
                    if (maxI >= n) maxI = n - 1;

                    for (int j = i + 1; j <= maxI; j++) {
                        Track trackJ = (Track) validSignals.get(j);

                        // These are the later start and the earlier end, so their difference is
                        // the overlap length minus one, or negative if the tracks don't meet.
                        long multiSpan = Math.max(((TrackPoint) trackI.points.get(0)).frame, ((TrackPoint) trackJ.points.get(0)).frame);
                        long contactedSpan = Math.min(((TrackPoint) trackI.points.last()).frame, ((TrackPoint) trackJ.points.last()).frame);
                        long spanJuxtaposed = contactedSpan - multiSpan;
                        double rateInI = 0, rateInJ = 0;
                        // Tracks within 5 bins of each other are compared on their tail points
                        // instead of all points.
                        if (Math.abs(trackI.bin - trackJ.bin) <= 5) {
                            long multiTailSpan = Math.max(((TrackPoint) trackI.tail.get(0)).frame, ((TrackPoint) trackJ.tail.get(0)).frame);
                            long contactedTailSpan = Math.min(((TrackPoint) trackI.tail.last()).frame, ((TrackPoint) trackJ.tail.last()).frame);
                            spanJuxtaposed = contactedTailSpan - multiTailSpan;
                            spanJuxtaposed = spanJuxtaposed >= 0 ? spanJuxtaposed + 1 : 0;
                            rateInI = (double) spanJuxtaposed / (1 + ((TrackPoint) trackI.tail.last()).frame - ((TrackPoint) trackI.tail.get(0)).frame);
                            rateInJ = (double) spanJuxtaposed / (1 + ((TrackPoint) trackJ.tail.last()).frame - ((TrackPoint) trackJ.tail.get(0)).frame);
                        } else {
                            spanJuxtaposed = spanJuxtaposed >= 0 ? spanJuxtaposed + 1 : 0;
                            rateInI = (double) spanJuxtaposed / (1 + ((TrackPoint) trackI.points.last()).frame - ((TrackPoint) trackI.points.get(0)).frame);
                            rateInJ = (double) spanJuxtaposed / (1 + ((TrackPoint) trackJ.points.last()).frame - ((TrackPoint) trackJ.points.get(0)).frame);
                        }
                        float absorbRate = 0.5f;
                        // A track mostly covered by a neighbour that it doesn't cover in turn is
                        // marked done, provided that neighbour's meanDistance is under 3. A track
                        // already done keeps its first absorbedBy.
                        if (rateInI >= absorbRate && rateInJ < absorbRate && trackJ.meanDistance() < 3.0F) {
                            if (trackI.done == false) {
                                trackI.done = true;
                                trackI.absorbedBy = j;
                            }
                        } else if (rateInI < absorbRate && rateInJ >= absorbRate && trackI.meanDistance() < 3.0F) {
                            if (trackJ.done == false) {
                                trackJ.done = true;
                                trackJ.absorbedBy = i;
                            }
                        } else if (rateInI >= absorbRate && rateInJ >= absorbRate) { //两个信号大部分重叠的情况
                            // When both mostly overlap, the higher of kindOnes*100 +
                            // variantOnes*10 + anchorHits wins, with ties going to I; counts of 2,
                            // 1 and 3 score 213.
                            int scoreI = trackI.kindOnes * 100 + trackI.variantOnes * 10 + trackI.anchorHits;
                            int scoreJ = trackJ.kindOnes * 100 + trackJ.variantOnes * 10 + trackJ.anchorHits;
                            if (scoreI >= scoreJ && trackI.meanDistance() < 3.0F) {
                                if (trackJ.done == false) {
                                    trackJ.done = true;
                                    trackJ.absorbedBy = i;
                                }
                            } else if (trackJ.meanDistance() < 3.0F && trackI.done == false) {
                                trackI.done = true;
                                trackI.absorbedBy = j;
                            }
                        }

                    }

                    // Every track is kept in order, done or not, so number equals position in
                    // usedSignals and absorbedBy names a position.
                    usedSignals.add(trackI);
                    trackI.number = usedCount++;
                }


                log("valid signal count:" + usedCount);

                // Frames per second from the hop; with frameSize 1024 and frameOffset 512 this is
                // 44100 / 512 = 86.1, so a 65 ms symbol spans about 5.6 frames. This estimate is
                // only logged.
                double frameRate = referenceRate / (this.frameSize - frameOffset);
                double eventPerSignal = frameRate * 65.0 / 1000.0;
                // Bins of the start and end marker tones.
                int sH = toBin(frequencies[0]);
                int sE = toBin(frequencies[frequencies.length - 1]);
                int headPos = -1, tailPos = -1;
                //从后往前找起始信号和结束信号
                for (int i = usedSignals.size() - 1; i >= 0; i--) {
                    Track t = (Track) usedSignals.get(i);
                    if (t.done) continue;
                    // Walking backward, headPos moves to earlier start-marker tracks until an end
                    // marker lies after it, and an end marker counts only in the later half of the
                    // list. The walk stops once head comes before tail.
                    if ((headPos < 0 || headPos >= tailPos) && Math.abs(t.bin - sH) <= 5) {
                        headPos = i;
                    } else if (Math.abs(t.bin - sE) <= 5) {
                        if (i > usedSignals.size() / 2) tailPos = i;
                    }
                    if (headPos >= 0 && tailPos > 0 && headPos < tailPos)
                        break;
                }
                // Neither marker found, or both found in the wrong order, fails with error 101. A
                // single missing marker is replaced by the list's start or end.
                if ((headPos < 0 && tailPos < 0) || (headPos >= 0 && tailPos >= 0 && headPos >= tailPos)) {
                    log("data error:signalStart:" + headPos + ",signalEnd:" + tailPos);
                    error = 101;
                } else {
                    // subList is a view, so the removes and inserts below go through it into
                    // usedSignals, which must not be changed directly meanwhile.
                    List finalSignals = usedSignals.subList(headPos < 0 ? 0 : headPos, tailPos < 0 ? usedSignals.size() : tailPos + 1);

                    long endFrame = ((TrackPoint) ((Track) finalSignals.get(finalSignals.size() - 1)).points.last()).frame;
                    long startFrame = ((TrackPoint) ((Track) finalSignals.get(0)).points.get(0)).frame;

                    // Frame count from the first point of the first track to the last point of the
                    // last track, both ends included.
                    double actualEvents = endFrame - startFrame + 1;

                    TimedEntry entry1 = (TimedEntry) frameMap.get(endFrame);
                    TimedEntry entry2 = (TimedEntry) frameMap.get(startFrame);
                    // Both end frames must still be in frameMap with increasing times; otherwise
                    // nothing is decoded and error stays 100.
                    if (entry1 != null && entry2 != null && entry1.time > entry2.time && endFrame > startFrame) {
                        // Measured frames per 65 ms symbol: 1000 ms over 100 frames is 10 ms per
                        // frame, giving 6.5.
                        double realEventPerSignal = 65.0 / ((double) (entry1.time - entry2.time) / (endFrame - startFrame));
                        log("header:" + sH + ",tail:" + sE + ",eventPerSignal:" + eventPerSignal + ",realEventPerSignal:" + realEventPerSignal + ",pitchDistance:" + pitchDistance);

                        double availableFrames = finalSignals.size() * realEventPerSignal;
                        log("event count * realEventPerSignal:" + availableFrames + ",actual event count:" + actualEvents + ",signalStart:" + headPos + ",signalEnd:" + tailPos);

                        // Splitting is needed when the span exceeds the signal count times the
                        // symbol length by more than one symbol. For example, 10 signals at 6.5
                        // give 65, and a span of 80 is (80 - 65) / 6.5 = 2.3 symbols over.
                        boolean recalculateByEvents = (actualEvents - availableFrames) / realEventPerSignal > 1;

                        while (recalculateByEvents) {
                            long maxLineEvents = 0;
                            int riskLine = -1;
                            //一只检查所有的信号如果还有信号超过了标准值则进行拆分
                            for (int i = 0; i < finalSignals.size(); i++) {
                                Track t = (Track) finalSignals.get(i);
                                long lineEvents = ((TrackPoint) t.points.last()).frame - ((TrackPoint) t.points.get(0)).frame;
                                if (lineEvents > maxLineEvents) {
                                    maxLineEvents = lineEvents;
                                    riskLine = i;
                                }
                            }


                            // The longest track's length in symbols, rounded: 13 frames at 6.5
                            // gives 2 pieces. A result of 1 or below ends the loop, which also
                            // covers riskLine staying -1.
                            long realBitsInLine = Math.round(maxLineEvents / realEventPerSignal);
                            if (realBitsInLine <= 1) break;

                            Track longestTrack = (Track) finalSignals.get(riskLine);
                            log(longestTrack.bin + " split to:" + realBitsInLine);
                            finalSignals.remove(riskLine);


                            long segmentStart = ((TrackPoint) longestTrack.points.get(0)).frame;
                            long startFrame2 = ((TrackPoint) longestTrack.points.get(0)).frame;
                            long endFrame2 = ((TrackPoint) longestTrack.points.last()).frame;
                            TrackPoint lastPoint = (TrackPoint) longestTrack.points.get(0);
                            // Cuts the track into equal frame ranges; the last range ends exactly
                            // at endFrame2, so every point is moved. The pieces take the track's
                            // place in order and keep its number.
                            for (int i = 0; i < realBitsInLine; i++) {
                                long segmentEnd = (long) (startFrame2 + (double) (endFrame2 - startFrame2) * (i + 1) / realBitsInLine);
                                Track segment = new Track(longestTrack.bin, segmentStart, lastPoint.peak);
                                segment.number = longestTrack.number;
                                while (longestTrack.points.size() > 0 && ((TrackPoint) longestTrack.points.get(0)).frame <= segmentEnd) {
                                    lastPoint = (TrackPoint) longestTrack.points.remove(0);
                                    segment.addPoint(lastPoint);
                                }
                                finalSignals.add(riskLine + i, segment);
                                segmentStart = segmentEnd + 1;
                            }


                            availableFrames = finalSignals.size() * realEventPerSignal;
                            log("event count * realEventPerSignal:" + availableFrames + ",actual event count:" + actualEvents);
                            recalculateByEvents = (actualEvents - availableFrames) / realEventPerSignal > 1;
                        }
                        boolean rescan = true;


                        //信号数不足时，在最大的间隔处插入一个信号
                        while (rescan) {
                            int validSignalCount = 0;
                            int riskLine = -1;
                            long maxGap = 0;
                            int riskLine2 = -1;
                            int lastLine = -1;
                            // Gaps are measured only between tracks not marked done, from the
                            // earlier track's last frame to the next track's first frame; riskLine
                            // and riskLine2 hold the pair around the widest gap.
                            for (int i = 0; i < finalSignals.size(); i++) {
                                Track t = (Track) finalSignals.get(i);
                                Track t2 = null;
                                if (lastLine >= 0) {
                                    t2 = (Track) finalSignals.get(lastLine);
                                }
                                if (t.done) continue;
                                validSignalCount++;
                                long gap = 0;
                                if (t2 != null)
                                    gap = ((TrackPoint) t.points.get(0)).frame - ((TrackPoint) t2.points.last()).frame;
                                if (gap > maxGap) {
                                    maxGap = gap;
                                    riskLine2 = i;
                                    riskLine = lastLine;
                                }
                                lastLine = i;
                            }

                            // Stops once at least signalLimit tracks remain or the widest gap is
                            // under 2 frames.
                            if (validSignalCount >= signalLimit || maxGap < 2) break;

                            Track t1 = (Track) finalSignals.get(riskLine);
                            Track t2 = (Track) finalSignals.get(riskLine2);
                            Track segment = new Track(t2.bin);
                            segment.number = t2.number;
                            int foundBin = 0;
                            // Fills the frames strictly between the two tracks: a gap from frame
                            // 40 to frame 47 covers frames 41 through 46.
                            for (long f = ((TrackPoint) t1.points.last()).frame + 1; f < ((TrackPoint) t2.points.get(0)).frame; f++) {
                                TimedEntry entry = (TimedEntry) frameMap.get(f);
                                Peak peak1 = entry.peak;
                                //那些与上下信号都有更大差异的情况，顺路的情况则跳过
                                if (entry.next != null && Math.abs(entry.next.bin - t2.bin) > 5 && Math.abs(entry.next.bin - t1.bin) > 5) {
                                    peak1 = entry.next;
                                    foundBin = peak1.bin;
                                } else if (entry.peak != null && Math.abs(entry.peak.bin - t2.bin) > 5 && Math.abs(entry.peak.bin - t1.bin) > 5) {
                                    peak1 = entry.peak;
                                    foundBin = peak1.bin;
                                }
                                // Every frame is appended, even when no differing bin was found;
                                // the new track keeps t2's bin unless some frame supplied one.
                                segment.append(f, peak1);
                            }
                            if (foundBin > 0) segment.bin = foundBin;
                            log("insert new signal:" + segment.number + "(" + segment.bin + ")");
                            // Inserted before the later track, so the order by time holds; the new
                            // track shares that track's number.
                            finalSignals.add(riskLine2, segment);
                            validSignalCount++;
                            // Each pass adds one track, so the loop ends once the count reaches
                            // signalLimit.
                            rescan = validSignalCount < signalLimit;
                        }


                        StringBuffer chars = new StringBuffer(30);
                        int[] codes = new int[signalLimit * 8];
                        int codeCount = 0;
                        // The last character written, which code 17 repeats.
                        int lastValue = 0;
                        for (int i = 0; i < finalSignals.size(); i++) {
                            Track t = (Track) finalSignals.get(i);
                            char ascii = 0;
                            String srcCrossBin = "   ";
                            // Tracks marked done are not decoded but are still logged.
                            if (t.done == false) {
                                //找到最接近的频率格，偏差超过5则视为无效
                                int code = -1;
                                // The search covers table entries 1 through length - 2 only, but a
                                // bin near an edge can still resolve to code 0 or length - 1
                                // through the neighbour distances below.
                                int index = Arrays.binarySearch(binFrequencies, 1, binFrequencies.length - 1, t.bin);
                                if (index >= 0) code = index;
                                else {
                                    // Example with neighbours at bins 850 and 870: a track at 853
                                    // is 3 above the lower entry and 17 below the upper one, so it
                                    // takes the lower entry.
                                    index = -(index + 1);
                                    int distanceBelow = index == 0 ? 1000 : (t.bin - binFrequencies[index - 1]);
                                    int distanceAbove = index >= binFrequencies.length ? 1000 : (binFrequencies[index] - t.bin);
                                    if (distanceBelow <= distanceAbove) {
                                        code = distanceBelow <= 5 ? index - 1 : -1;
                                    } else {
                                        code = distanceAbove <= 5 ? index : -1;
                                    }
                                }

                                // Marker codes 0 and length - 1 are stored in codes but give no
                                // character. Other codes map to the HEX_DIGITS entry one lower, so
                                // code 11 becomes 'a'.
                                if (code >= 0 && code < binFrequencies.length) {
                                    codes[codeCount++] = code;
                                    if (code > 0 && code < binFrequencies.length - 1) {
                                        srcCrossBin = binFrequencies[code - 1] + "";
                                        //17表示重复上一个字符
                                        if (code == 17)
                                            ascii = (char) lastValue;
                                        else
                                            ascii = HEX_DIGITS[code - 1];
                                        lastValue = ascii;
                                    }

                                } else ascii = 'x';
                                if (ascii != 0) chars.append(ascii);
                            }

                            // One log line per track gives its number, bin, end reason, mean
                            // distance, matched entry and character, whether it was kept or which
                            // track absorbed it, and each point's stored peak.
                            messageBuffer.setLength(0);
                            messageBuffer.append((t.number < 10 ? "0" : "")).append(t.number).append(":").append(t.bin)
                                    .append(String.format("(end:%d,matchDistance:%.1f)", t.endReason, (t.meanDistance())))
                                    .append("(").append(srcCrossBin).append("->")
                                    .append(ascii).append("):")
                                    .append("ok:").append(t.done ? 0 : 1).append("(").append(t.done ? String.format("%2d", t.absorbedBy) : "  ")
                                    .append(")(").append(t.tailDuration()).append(",").append(t.headDuration())
                                    .append(",").append(t.kindOnes).append(",").append(t.variantOnes).append(",").append(t.anchorHits).append("):");
                            for (TrackPoint point : (Iterable<TrackPoint>) t.points) {
                                TimedEntry entry = (TimedEntry) frameMap.get(point.frame);
                                messageBuffer.append(point.frame).append("(")
                                        .append(entry == null ? "" : entry.peak.bin + (entry.next == null ? String.format("(%.2f)", entry.peak.score) : ":" + entry.next.bin + "=" + String.format("%.2f/%.2f=%.2f", entry.peak.score, entry.next.score, (entry.peak.score / entry.next.score))))
                                        .append("),");
                            }
                            log(messageBuffer.toString());
                        }
                        log("real valid signal count:" + finalSignals.size() + ", chars:" + chars);

                        // This is the only success path; the listener gets code 0 with the
                        // collected codes.
                        error = 0;
                        if (listener != null) {
                            // codes holds table indices, not characters; the sizing of signalLimit
                            // * 8 is the bound on how many fit.
                            listener.onStopRecognition(0, codes, codeCount);
                        }
                    }

                }

                // Counts messages that had enough tracks, whether or not decoding succeeded.
                analysisCount++;
            } else if (validSignals.size() > 0) {
                log("not enough signals,all signal discards:" + validSignals.size());
            }


            // Failures are reported only for messages whose start was announced.
            if (listener != null && error != 0 && started) {
                listener.onStopRecognition(error, null, 0);
            }
            // Per-message state is reset, while frameMap, the calibrated threshold and frameIndex
            // carry over to the next message.
            started = false;
            validSignals.clear();
            activeTracks.clear();
        }
    }

    /**
     * Overridable hook; every diagnostic line of the analyser passes through here.
     */
    protected void log(String message) {
        Logger.logInfo("signalAnalyser", message);
    }

    //把频率换算为频谱格的下标，超出范围时返回0
    private int toBin(double frequency) {
        // Frequencies at or below 50 Hz, or at or above 22000 Hz, map to bin 0.
        if (frequency == 0 || frequency <= 50 || frequency >= 22000)
            return 0;
        // 14800 Hz gives (14750 / 22000) * 1250 = 838.07, truncated to 838, plus 1 = 839. The
        // largest possible result is 1248, which stays inside spectrum.
        int binFrequency = (int) ((frequency - 50.0) / 22000.0 * binCount) + 1;
        return binFrequency;
    }


}
