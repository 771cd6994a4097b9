/*
 * Captures everything VoicePlayer writes to AudioTrack and checks it. One test checks the
 * frequency of each tone in a single pass. The other checks that stop cuts a repeating job after
 * one pass while a later job still plays. played keeps growing across a test, so each awaitPlayed
 * call expects the running total.
 */
package voice.encoder;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import voice.decoder.fft.Spectrum;

@RunWith(RobolectricTestRunner.class)
public class VoicePlayerTest {
    /**
     * Sixty-five ms of 44100 Hz 16-bit mono is 44100 * 65 / 1000 = 2866 samples, or 5732 bytes.
     * The 100 ms gap is 4410 samples, or 8820 bytes.
     */
    private static final int TONE_BYTES = 44100 * 65 / 1000 * 2;
    private static final int GAP_BYTES = 44100 / 10 * 2;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Before
    public void listenToTheSpeaker() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
    }

    @Test
    public void playsEachCodeAsOneToneOfItsFrequency() throws Exception {
        // start, c, 0, f, f again, e, e again, 4, 2, end
        int[] codes = {0, 13, 1, 16, 17, 15, 17, 5, 3, 18};

        new VoicePlayer().play("c0ffee42", 1, 100);

        // A single pass ends without a gap, so the ten tones are the whole output.
        byte[] pcm = awaitPlayed(codes.length * TONE_BYTES);
        int size = 2048;
        Spectrum spectrum = new Spectrum(size);
        for (int t = 0; t < codes.length; t++) {
            float[] window = new float[2 * size];
            // The 2048 samples taken from each tone's start fit inside its 2866, so no window
            // mixes two tones.
            for (int n = 0; n < size; n++) {
                int at = t * TONE_BYTES + 2 * n;
                window[n] = (short) ((pcm[at] & 0xff) | (pcm[at + 1] << 8));
            }
            spectrum.transform(window);
            int strongest = 0;
            for (int bin = 1; bin < size / 2; bin++) {
                if (Spectrum.magnitude(window, bin) > Spectrum.magnitude(window, strongest)) {
                    strongest = bin;
                }
            }
            // The allowed error is one bin, 44100 / 2048, about 21.5 Hz. Code 13's 17600 Hz peaks
            // at bin 817, which reads back as about 17592.6 Hz.
            assertEquals("tone " + t, EncoderSettings.getFrequencies()[codes[t]],
                    44100.0 * strongest / size, 44100.0 / size);
        }
    }

    @Test
    public void stopEndsTheRepeatsAndDropsTheJob() throws Exception {
        VoicePlayer player = new VoicePlayer();
        // Every write asks for a stop, so the repeating job ends after its first pass. The second
        // job still plays whole, since stop takes effect only after the pass being played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> player.stop());

        player.play("01234567", Long.MAX_VALUE, 100);
        // One pass, with its gap since more were to follow.
        awaitPlayed(10 * TONE_BYTES + GAP_BYTES);
        player.play("01234567", 1, 100);
        awaitPlayed(10 * TONE_BYTES + GAP_BYTES + 10 * TONE_BYTES);
    }

    /**
     * Waits for the bytes played to reach the expected count, then checks that no more follow.
     */
    private byte[] awaitPlayed(int expected) throws InterruptedException {
        for (int i = 0; i < 100 && played.size() < expected; i++) {
            Thread.sleep(50);
        }
        // The extra 200 ms after the count is reached lets surplus bytes arrive, so the exact-size
        // check also catches too much output.
        Thread.sleep(200);
        assertEquals(expected, played.size());
        return played.toByteArray();
    }
}
