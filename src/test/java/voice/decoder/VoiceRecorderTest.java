/*
 * Runs VoiceRecorder on its own thread against a scripted AudioRecord source and reads what it
 * hands on through a BufferQueue. One test checks the float values and the overlap of successive
 * frames. The other checks that failing reads still hand on a buffer with position 0 and that
 * stopping ends the thread.
 */
package voice.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioRecord;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import voice.Buffer;
import voice.BufferQueue;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

    @Test
    public void handsOnOverlappingFramesOfTheRecordedSamples() throws Exception {
        // The microphone hears sample n as the 16-bit value n - 3000.
        int[] next = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each value is written little-endian, two bytes per sample: n = 0 gives -3000,
                // stored as 0x48 then 0xF4.
                for (int i = offset; i < offset + size; i += 2) {
                    int value = next[0]++ - 3000;
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
        List<String> heard = new ArrayList<>();
        BufferQueue queue = new BufferQueue();
        VoiceRecorder recorder = new VoiceRecorder(queue, 44100, 2, 1, 1024, 512);
        queue.allocate(4, recorder.getBufferSize());
        recorder.setListener(new RecordListener() {
            @Override
            public void onStartRecord() {
                heard.add("start");
            }

            @Override
            public void onStopRecord() {
                heard.add("stop");
            }
        });
        Thread thread = new Thread(recorder::start);
        thread.start();

        for (int frame = 0; frame < 3; frame++) {
            Buffer buffer = queue.getData();
            assertEquals(1024, buffer.samples.length);
            for (int i = 0; i < 1024; i++) {
                // Frames are 1024 samples that start 512 apart, so each frame repeats the last
                // half of the one before. Frame 1 starts at sample 512, which reads as (512 -
                // 3000) / 32768, about -0.0759. The zero tolerance holds because both sides divide
                // the same int by 32768.
                assertEquals((frame * 512 + i - 3000) / 32768f, buffer.samples[i], 0f);
            }
            // Puts the buffer back on the empty side, which the recorder takes from. Only four
            // buffers were allocated.
            queue.freeData(buffer);
        }
        recorder.stopRecording();
        // Without the end marks, a recorder blocked waiting on either side would never wake, and
        // the join would time out.
        queue.end();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(List.of("start", "stop"), heard);
    }

    @Test(timeout = 10000)
    public void aFailingMicrophoneHandsOnEmptyBlocksUntilStopped() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        BufferQueue queue = new BufferQueue();
        VoiceRecorder recorder = new VoiceRecorder(queue, 44100, 2, 1, 1024, 512);
        queue.allocate(4, recorder.getBufferSize());
        Thread thread = new Thread(recorder::start);
        thread.start();

        // Even when every read fails, a buffer reaches the data side, holding nothing.
        assertEquals(0, queue.getData().getPosition());
        recorder.stopRecording();
        queue.end();
        thread.join();
    }
}
