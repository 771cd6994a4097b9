package voice.decoder.signal;

/**
 * Turns PCM bytes of one format into float samples in -1..1.
 */
public final class FrameProcessor {
    private final SignalFormat format;

    private FrameProcessor(SignalFormat format) {
        this.format = format;
    }

    public static FrameProcessor create(SignalFormat format) {
        return new FrameProcessor(format);
    }

    public final void convert(byte[] src, int srcOffset, float[] dst, int dstOffset, int sampleCount) {
        int size = format.getBytesPerSample();
        // For example, 2 bytes give a shift of 16.
        int shift = 32 - 8 * size;
        for (int i = 0; i < sampleCount; i++) {
            int value = 0;
            for (int b = 0; b < size; b++) {
                // Little-endian input is read from its last byte, so value is always built most
                // significant byte first.
                int at = srcOffset + i * size + (format.bigEndian ? b : size - 1 - b);
                value = (value << 8) | (src[at] & 0xff);
            }
            // Signed samples are sign-extended; unsigned ones are centred on zero.
            value = format.signed ? value << shift >> shift : value - (1 << (8 * size - 1));
            // Divides by 32768 for 16 bits, so the results run from -1 to 32767/32768.
            dst[dstOffset + i] = value / (float) (1 << (8 * size - 1));
        }
    }
}
