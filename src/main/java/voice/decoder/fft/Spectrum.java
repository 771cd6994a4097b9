package voice.decoder.fft;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Real FFT of one frame. The window holds twice the frame, since the full complex spectrum is
 * written back into it, re and im interleaved.
 */
public final class Spectrum {
    private final int size;
    private final FloatFFT_1D fft;

    public Spectrum(int size) {
        this.size = size;
        this.fft = new FloatFFT_1D(size);
    }

    /**
     * Transforms the first size samples of window in place.
     */
    public final void transform(float[] window) {
        // The window must hold 2 * size floats. Bin k's re lands at 2k and its im at 2k + 1.
        fft.realForwardFull(window);
    }

    public static float magnitude(float[] window, int bin) {
        float re = window[2 * bin];
        float im = window[2 * bin + 1];
        return (float) Math.sqrt(re * re + im * im);
    }

    /**
     * The transform size: bin j lies at sampleRate * j / getLevel() Hz.
     */
    public final int getLevel() {
        // For example, with 1024 at 44100 Hz each bin spans 43.07 Hz, and 15000 Hz falls near bin
        // 348.
        return size;
    }
}
