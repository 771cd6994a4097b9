package voice.decoder;

public interface VoiceRecognitionListener {
    /**
     * Called when recognition begins.
     */
    void onRecognitionStart();
    /**
     * Called with a result code and result text when recognition ends.
     */
    void onRecognitionEnd(int resultCode, String result);
}
