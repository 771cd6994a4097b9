package voice.encoder;

/**
 * The code table that player and recognizer share: index 0 marks the start, 1 to 16 are the hex
 * digits 0 to f, 17 repeats the digit before and 18 marks the end.
 */
public final class EncoderSettings {
    /**
     * Nineteen tones spaced 200 Hz apart from 15000 Hz. The index is the code.
     */
    private static final int[] FREQUENCIES = {
            15000, 15200, 15400, 15600, 15800, 16000, 16200, 16400, 16600, 16800,
            17000, 17200, 17400, 17600, 17800, 18000, 18200, 18400, 18600};

    public static int[] getFrequencies() {
        // Returns the shared array, so a write to it changes the table for every user.
        return FREQUENCIES;
    }
}
