package voice.decoder;

import voice.Logger;

final class SignalAnalyser extends SignalAnalyser2 {
    SignalAnalyser(FftVoiceRecognizer recognizer, int[] frequencies, int lowFrequency, int highFrequency, int frameSize, int frameOffset) {
        // Passes fixed bounds 14800 and 18800 in place of the given frequency range.
        super(frequencies, 14800, 18800, frameSize, frameOffset);
    }

    @Override
    protected final void log(String message) {
        Logger.logDebug("signalAnalyser", message);
    }
}
