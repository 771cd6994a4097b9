/*
 * Callback pair for when recognition starts and when it stops with a result code and data.
 */
package voice.decoder;

public interface RecognitionListener {
    void onStartRecognition();
    void onStopRecognition(int resultCode, int[] data, int length);
}
