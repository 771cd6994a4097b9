package voice.encoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays hex texts as tones: each play queues a job, and one PlaybackThread plays the queue.
 */
public final class VoicePlayer {
    private static final int STATE_PLAYING = 1;
    private static final int STATE_IDLE = 2;
    static final int STATE_STOPPING = 3;

    /**
     * play and finish use it under the player's lock, and nextIndex uses it without the lock.
     */
    final List jobs = Collections.synchronizedList(new ArrayList());
    final ToneEncoder encoder = new ToneEncoder();
    /**
     * Written under the player's lock but may be read outside it.
     */
    volatile int state = STATE_IDLE;

    /**
     * Plays text, a string of hex digits, times times, with gap ms of silence between passes.
     */
    public final synchronized void play(String text, long times, int gap) {
        // Start mark, the digits, end mark; a digit equal to the one before is sent as 17 so that
        // two equal tones do not merge, unless the code before is already 17.
        List codes = new ArrayList(text.length() + 2);
        codes.add(0);
        int last = 0;
        for (int i = 0; i < text.length(); i++) {
            // '0' gives 1 and 'f' gives 16. A non-hex char gives -1 + 1, the start mark's code 0.
            int code = Character.digit(text.charAt(i), 16) + 1;
            // For example, "c0ffee42" becomes 13, 1, 16, 17, 15, 17, 5, 3, and "fff" becomes 16,
            // 17, 16.
            codes.add(code == last && (Integer) codes.get(codes.size() - 1) != 17 ? 17 : code);
            last = code;
        }
        codes.add(18);
        jobs.add(new EncodeJob(codes, EncoderSettings.getFrequencies(), times, gap, 1, (byte) 0));
        startIfIdle();
    }

    private void startIfIdle() {
        if (state == STATE_IDLE && !jobs.isEmpty()) {
            // Set before the thread starts, so a second play under the lock never starts another
            // thread.
            state = STATE_PLAYING;
            new PlaybackThread(this).start();
        }
    }

    /**
     * Asks the playing thread to end after the pass it plays; the jobs queued until it ends are
     * dropped.
     */
    public final synchronized void stop() {
        if (state == STATE_PLAYING) {
            state = STATE_STOPPING;
        }
    }

    static int nextIndex(VoicePlayer player) {
        // The head job is always next, and -1 means the queue is empty.
        return player.jobs.isEmpty() ? -1 : 0;
    }

    static void finish(VoicePlayer player) {
        synchronized (player) {
            if (player.state == STATE_STOPPING) {
                // Queued jobs are dropped only when stop was asked. Otherwise they remain for the
                // next thread.
                player.jobs.clear();
            }
            player.state = STATE_IDLE;
            // A job queued after the thread's last look at the queue starts a new thread.
            player.startIfIdle();
        }
    }
}
