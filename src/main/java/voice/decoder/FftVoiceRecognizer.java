/*
 * Pulls data buffers from a BufferSource in a loop, turns each buffer's samples into magnitudes
 * over the analyser's bin range with a Spectrum transform, and passes them with the spectrum level
 * to the analyser. A volatile state field links run and stop: 2 is idle, 1 is running, and run
 * only starts from idle with a source set. A buffer whose bytes are null marks the end of input;
 * it still reaches the analyser with null scores, then ends the loop without being freed. Each
 * other buffer that is processed goes back through freeData.
 */
package voice.decoder;

import voice.Buffer;
import voice.BufferSource;
import voice.Logger;
import voice.decoder.fft.Spectrum;
import voice.encoder.EncoderSettings;

public final class FftVoiceRecognizer {
    private BufferSource source;
    private float[] window;
    /**
     * Volatile so that a stop() call made on another thread is seen by the run loop's next check.
     */
    private volatile int state;
    /**
     * Clock time in milliseconds before which modes 1 and 3 skip analysis; it starts at 0.
     */
    long holdUntil = 0L;
    private long lastEvent = 0L;
    /**
     * Mode 3 transforms every buffer and analyses after holdUntil, mode 1 gates both steps on
     * holdUntil, and mode 2 transforms but never analyses.
     */
    private int mode = 3;
    private float[] bins;
    private Spectrum spectrum;
    private Scorer scorer;
    SignalAnalyser2 analyzer;

    public FftVoiceRecognizer(BufferSource source, int fftSize, int frameSize, int frameOffset) {
        this.spectrum = new Spectrum(fftSize);
        // Holds one magnitude per bin up to half the transform size.
        this.bins = new float[fftSize / 2];
        this.state = 2;
        this.source = source;
        this.analyzer = new SignalAnalyser(this, EncoderSettings.getFrequencies(), 14800, 18800, frameSize, frameOffset);
        this.analyzer.ready = true;
        this.scorer = new Scorer();
        // Twice the transform size so the transform has room for its data; each buffer's samples
        // must fit.
        this.window = new float[fftSize << 1];
    }

    public final void run() {
        // Returns at once unless idle with a source, so a second run call while running does
        // nothing.
        if (2 == this.state && this.source != null) {
            this.state = 1;

            while (1 == this.state) {
                Buffer buf = this.source.getData();
                // A null buffer ends the loop without analysis or freeData.
                if (buf == null) {
                    Logger.logWarning("FFTVoiceRecognition", "get null recognition buffer");
                    break;
                }

                long now = System.currentTimeMillis();
                float[] scores = null;
                if (buf.bytes != null) {
                    // For mode 3 the second clause holds for any positive clock reading, so
                    // holdUntil only holds back its analysis further down.
                    if ((this.mode == 3 || this.mode == 1) && now > this.holdUntil
                            || (this.mode == 3 || this.mode == 2) && now > 0L) {
                        System.arraycopy(buf.samples, 0, this.window, 0, buf.samples.length);
                        this.spectrum.transform(this.window);

                        for (int i = this.analyzer.startBin; i < this.analyzer.endBin; ++i) {
                            // Bins outside the analyser's start and end range keep their earlier
                            // values, zero at first.
                            this.bins[i] = Spectrum.magnitude(this.window, i);
                        }

                        // scores refers to the bins array itself, so the analyser gets the same
                        // array every frame and the next frame overwrites it.
                        scores = this.bins;
                    }
                }

                // Analysis also runs on the end-of-input buffer, with no spectrum
                // For an end buffer, scores stays null.
                if ((this.mode == 3 || this.mode == 1) && now > this.holdUntil) {
                    this.analyzer.analyse(scores, this.spectrum.getLevel());
                }

                // The end buffer is not passed to freeData.
                if (buf.bytes == null) {
                    Logger.logDebug("FFTVoiceRecognition", "end input buffer, so stop");
                    break;
                }

                this.source.freeData(buf);
            }

            // Goes back to idle on any exit, so run can be called again later.
            this.state = 2;
        }
    }

    /**
     * Only a running loop is switched off; it stops after its current buffer.
     */
    public final void stop() {
        if (1 == this.state) {
            this.state = 2;
        }
    }
}
