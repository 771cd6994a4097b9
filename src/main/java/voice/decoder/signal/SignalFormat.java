package voice.decoder.signal;

/**
 * Layout of PCM samples: rate, bits per sample, channels, sign and byte order.
 */
public final class SignalFormat {
    final int sampleRate;
    final int bitsPerSample;
    final int channels;
    final boolean signed;
    final boolean bigEndian;

    public SignalFormat(int sampleRate, int bitsPerSample, int channels, boolean signed, boolean bigEndian) {
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
        this.signed = signed;
        this.bigEndian = bigEndian;
    }

    public final int getBytesPerSample() {
        return bitsPerSample / 8;
    }
}
