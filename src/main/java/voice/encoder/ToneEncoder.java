package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Renders codes as sine tones, 44100 Hz mono 16-bit PCM, and writes them to an AudioTrack.
 */
final class ToneEncoder {
    private static final int SAMPLE_RATE = 44100;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private AudioTrack track;

    /**
     * Adds each code's tone, then gapMs of silence.
     */
    final void encode(List codes, int[] frequencies, int toneMs, int gapMs) {
        // Truncated: 65 ms gives 2866 samples.
        int toneSamples = SAMPLE_RATE * toneMs / 1000;
        for (int i = 0; i < codes.size(); i++) {
            double step = 2 * Math.PI * frequencies[(Integer) codes.get(i)] / SAMPLE_RATE;
            for (int n = 0; n < toneSamples; n++) {
                // Half of full scale, an amplitude of 16383. Each tone's phase starts at 0.
                writeSample((short) (Short.MAX_VALUE / 2 * Math.sin(step * n)));
            }
        }
        // The silence comes once, after all the codes.
        for (int n = SAMPLE_RATE * gapMs / 1000; n > 0; n--) {
            writeSample((short) 0);
        }
    }

    private void writeSample(short sample) {
        // Low byte first, for little-endian PCM. write keeps only the low 8 bits of the int.
        pcm.write(sample & 0xff);
        pcm.write(sample >> 8);
    }

    /**
     * Plays what encode rendered; blocks until the track has taken it all.
     */
    final void flush() {
        // The track is made and started on the first flush and then reused.
        if (track == null) {
            int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
            track.play();
        }
        byte[] data = pcm.toByteArray();
        // Reset before the write, so the next encode starts from empty.
        pcm.reset();
        // In MODE_STREAM this blocks until the track has taken all the bytes.
        track.write(data, 0, data.length);
    }
}
