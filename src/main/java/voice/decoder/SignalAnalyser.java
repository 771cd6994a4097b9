package voice.decoder;

import voice.Logger;

final class SignalAnalyser extends SignalAnalyser2 {
    SignalAnalyser(FftVoiceRecognizer recognizer, int[] settings, int startBin, int endBin, int startFreq, int endFreq) {
        // Passes fixed bounds 14800 and 18800 in place of the given bin range.
        super(settings, 14800, 18800, startFreq, endFreq);
    }

    @Override
    protected final void log(String message) {
        Logger.logDebug("signalAnalyser", message);
    }
}
