/*
 * Checks decoding end to end through RoundTripExample.roundTrip, then feeds SignalAnalyser2
 * hand-made spectra directly to see which tones it keeps.
 */
package voice.decoder;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voice.RoundTripExample;
import voice.encoder.EncoderSettings;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionTest {

    @Test
    public void hearsTheTextThatWasPlayed() throws Exception {
        // The repeated f and e are played as code 17 and come back as doubled digits, with result
        // code 0.
        assertEquals(List.of("start", "0 c0ffee42"), RoundTripExample.roundTrip("c0ffee42"));
    }

    @Test
    public void tooFewTonesEndWithTheAnalysersErrorCode() throws Exception {
        // A four-digit text is expected to come back with result code 100 and no text.
        assertEquals(List.of("start", "100 "), RoundTripExample.roundTrip("1234"));
    }

    @Test
    public void aToneTooShortToFollowIsTakenFromItsFrames() throws Exception {
        int[] frequencies = EncoderSettings.getFrequencies();
        SignalAnalyser2 analyser = new SignalAnalyser2(frequencies, 14800, 18800, 1024, 512);
        List<String> heard = new ArrayList<>();
        analyser.listener = new RecognitionListener() {
            @Override
            public void onStartRecognition() {
                heard.add("start");
            }

            @Override
            public void onStopRecognition(int resultCode, int[] data, int length) {
                heard.add(resultCode + " " + Arrays.toString(Arrays.copyOf(data, length)));
            }
        };
        // Code and frame count of each tone, -1 for silence: a stray tone, the start mark, eight
        // digits of which the fourth lasts only 2 frames, and the end mark.
        int[][] tones = {{-1, 60}, {11, 6}, {0, 6}, {2, 6}, {3, 6}, {4, 6}, {5, 2}, {6, 6}, {7, 6}, {8, 6}, {9, 6}, {18, 6}};
        for (int[] tone : tones) {
            for (int frame = 0; frame < tone[1]; frame++) {
                float[] spectrum = new float[512];
                Arrays.fill(spectrum, 1f);
                if (tone[0] >= 0) {
                    // The peak sits at the bin nearest the tone, bin = f * 1024 / 44100 rounded:
                    // the start mark's 15000 Hz gives 348.3, so bin 348, and the end mark's 18600
                    // Hz gives 431.9, so bin 432.
                    spectrum[Math.round(frequencies[tone[0]] * 1024f / 44100)] = 100f;
                }
                analyser.analyse(spectrum, 1024);
                Thread.sleep(1);
            }
        }
        // Nothing waits after this call, so the report must already be in heard when it returns.
        analyser.analyse(null, 1024);
        assertEquals(List.of("start", "0 [0, 2, 3, 4, 5, 6, 7, 8, 9, 18]"), heard);
    }
}
