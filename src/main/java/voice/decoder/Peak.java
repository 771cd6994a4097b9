/*
 * Holds one spectral peak's bin, strength, score and class values that Track compares.
 */
package voice.decoder;

public final class Peak {
    public int bin;
    public float strength;
    public float score;
    public int variant;
    public int kind;

    Peak(int bin, float strength, int kind) {
        this.bin = bin;
        this.score = 0.0F;
    }
}
