/*
 * Wires Robolectric's speaker to its microphone, starts VoiceRecognition, plays a text once
 * through VoicePlayer, and collects the recognition events until the first result or 10 seconds
 * with no event. The speaker side queues each byte array that AudioTrack is given. The microphone
 * side hands those bytes out at 44100 16-bit samples a second and fills with zeros when the queue
 * is empty. VoiceRecognitionTest uses roundTrip as its end-to-end driver.
 */
package voice;

import android.media.AudioFormat;
import android.media.AudioTrack;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import voice.decoder.VoiceRecognition;
import voice.decoder.VoiceRecognitionListener;
import voice.encoder.VoicePlayer;

/**
 * Plays a text and hears it back. Robolectric stands in for the phone: what AudioTrack is given,
 * AudioRecord reads, in real time, and silence when nothing plays.
 *
 * <p>mvn -q test -Dtest=RoundTripExample -Dtext=c0ffee42
 */
@RunWith(RobolectricTestRunner.class)
public class RoundTripExample {

    @Test
    public void run() throws Exception {
        String text = System.getProperty("text", "c0ffee42");
        System.out.println("sent: " + text);
        List<String> events = roundTrip(text);
        System.out.println("heard: " + events.get(events.size() - 1));
    }

    /**
     * Plays text once and returns what VoiceRecognition reported: "start", then "code text".
     */
    public static List<String> roundTrip(String text) throws InterruptedException {
        // Installed before recognition starts, so every read the recorder makes comes from this
        // source.
        connectSpeakerToMicrophone();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        VoiceRecognition recognition = new VoiceRecognition(new VoiceRecognitionListener() {
            @Override
            public void onRecognitionStart() {
                events.add("start");
            }

            @Override
            public void onRecognitionEnd(int resultCode, String result) {
                events.add(resultCode + " " + result);
            }
        });
        // Recording starts before playback, so the microphone is already being read when the first
        // tone is written.
        recognition.start();
        VoicePlayer player = new VoicePlayer();
        player.play(text, 1, 0);
        List<String> heard = new ArrayList<>();
        // A poll that times out yields null and ends the loop, and so does the first event other
        // than start, which is the last entry in heard.
        for (String event = events.poll(10, TimeUnit.SECONDS); event != null; event = events.poll(10, TimeUnit.SECONDS)) {
            heard.add(event);
            if (!event.equals("start")) {
                break;
            }
        }
        // recognition.stop joins both of its threads, so roundTrip returns only after recording
        // and decoding have ended.
        player.stop();
        recognition.stop();
        return heard;
    }

    // The phone's part: the speaker's bytes queue up for the microphone.
    private static void connectSpeakerToMicrophone() {
        BlockingQueue<byte[]> air = new LinkedBlockingQueue<>();
        ShadowAudioTrack.addAudioDataListener((AudioTrack track, byte[] data, AudioFormat format) -> air.add(data));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private final long start = System.nanoTime();
            private long read;
            private byte[] chunk = new byte[0];
            private int at;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // 44100 samples of 2 bytes a second
                read += size;
                // The deadline for the bytes read so far, at 88200 bytes a second: after 4410
                // bytes it is 50 ms after the source was made. A negative wait does not sleep at
                // all, so a reader that falls behind catches up without pausing.
                long wait = start + read * 1_000_000_000L / 88200 - System.nanoTime();
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = offset; i < offset + size; i++) {
                    // The next queued chunk is taken only once the current one is used up, so
                    // chunks come out whole and in order. With nothing queued, the rest of the
                    // read is zeros, which is silence.
                    if (at == chunk.length && !air.isEmpty()) {
                        chunk = air.poll();
                        at = 0;
                    }
                    data[i] = at < chunk.length ? chunk[at++] : 0;
                }
                return size;
            }
        });
    }
}
