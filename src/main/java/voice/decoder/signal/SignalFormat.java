package voice.decoder.signal;

/**
 * Layout of PCM samples; FrameProcessor reads the sample size, sign and byte order, and the rate
 * and channel count are not kept.
 */
public final class SignalFormat {
    final int bitsPerSample;
    final boolean signed;
    final boolean bigEndian;

    public SignalFormat(int sampleRate, int bitsPerSample, int channels, boolean signed, boolean bigEndian) {
        this.bitsPerSample = bitsPerSample;
        this.signed = signed;
        this.bigEndian = bigEndian;
    }

    public final int getBytesPerSample() {
        // Counts whole bytes: 16 bits give 2 and 24 give 3.
        return bitsPerSample / 8;
    }
}
