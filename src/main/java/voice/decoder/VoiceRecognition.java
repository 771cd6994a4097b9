package voice.decoder;

import voice.BufferQueue;

/**
 * Listens: records on one thread, decodes on another, and tells the listener what it heard.
 */
public final class VoiceRecognition implements RecognitionListener {
    private static final int BUFFER_COUNT = 16;
    private final VoiceRecognitionListener listener;
    private VoiceRecorder recorder;
    private BufferQueue queue;
    private Thread recordThread;
    private Thread recognizeThread;

    public VoiceRecognition(VoiceRecognitionListener listener) {
        this.listener = listener;
    }

    public final void start() {
        queue = new BufferQueue();
        // 44100 Hz, in frames of 1024 samples that each start 512 samples after the one before, as
        // VoiceRecorderTest checks.
        recorder = new VoiceRecorder(queue, 44100, 2, 1, 1024, 512);
        // The 16 buffers bound how far recording can run ahead of decoding. The recorder waits
        // while all of them are filled.
        queue.allocate(BUFFER_COUNT, recorder.getBufferSize());
        FftVoiceRecognizer recognizer = new FftVoiceRecognizer(queue, 1024, 1024, 512);
        // Set before either thread starts, so the first callback already reaches this object.
        recognizer.analyzer.listener = this;
        recordThread = new Thread(recorder::start, "VoiceRecorder");
        recognizeThread = new Thread(recognizer::run, "FftVoiceRecognizer");
        recordThread.start();
        recognizeThread.start();
    }

    /**
     * Stops recording; the recognizer decodes what the queue still holds before both threads end.
     */
    public final void stop() {
        recorder.stopRecording();
        // Recording stops first, so the end mark lands behind the last recorded buffer.
        queue.end();
        try {
            recordThread.join();
            recognizeThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The threads may still be running.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void onStartRecognition() {
        listener.onRecognitionStart();
    }

    /**
     * Codes 1 to 16 are the digits 0 to f and 17 repeats the digit before; the marks give nothing.
     */
    @Override
    public final void onStopRecognition(int resultCode, int[] data, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // A 17 with no digit before it is dropped.
            if (data[i] == 17 && text.length() > 0) {
                text.append(text.charAt(text.length() - 1));
            } else if (data[i] >= 1 && data[i] <= 16) {
                // Code 1 gives '0' and code 16 gives 'f', always in lower case.
                text.append(Character.forDigit(data[i] - 1, 16));
            }
        }
        listener.onRecognitionEnd(resultCode, text.toString());
    }
}
