/*
 * Carries one block of data: a byte array sized by the constructor's capacity, a float sample
 * array filled elsewhere, and a position.
 */
package voice;

public final class Buffer {
    public byte[] bytes;
    public float[] samples;
    private int position;
    private int capacity;
    /**
     * The shared instance has capacity 0, so its bytes array is null.
     */
    private static Buffer shared = new Buffer(0);

    public Buffer(int cap) {
        this.capacity = cap;
        this.position = 0;
        // A capacity of 0 or less leaves bytes null, which FftVoiceRecognizer treats as the end of
        // input.
        if (this.capacity > 0) {
            this.bytes = new byte[this.capacity];
        } else {
            this.bytes = null;
        }
    }

    public static Buffer getShared() {
        return shared;
    }

    public final void setPosition(int pos) {
        this.position = pos;
    }

    public final int getPosition() {
        return this.position;
    }
}
