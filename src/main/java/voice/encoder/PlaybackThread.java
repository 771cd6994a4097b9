/*
 * Plays queued jobs on a separate thread. Each pass takes an index from VoicePlayer.nextIndex,
 * prints the job's codes, encodes them with its frequencies, flushes the encoder, and drops the
 * job once its repetitions run out. The loop ends on a negative index or a stopping state, then
 * VoicePlayer.finish runs.
 */
package voice.encoder;

import voice.Logger;

final class PlaybackThread extends Thread {
  private VoicePlayer player;

  PlaybackThread(VoicePlayer player) {
    this.player = player;
  }

  @Override
  public final void run() {
    // The do-while plays this first job before the stop state is checked.
    int index = VoicePlayer.nextIndex(player);

    do {
      EncodeJob job = (EncodeJob)player.jobs.get(index);
      Logger.logDebug("VoicePlayer", "encode start");
      StringBuffer debug = new StringBuffer();

      debug.append("play:");

      for (int i = 0; i < job.codes.size(); i++) {
        debug.append(job.codes.get(i)).append(",");
      }
      System.out.println(debug);
      // the gap is only applied while more repetitions follow
      player.encoder.encode(job.codes, job.frequencies, 65, (job.remaining - 1 > 0) ? job.gap : 0);

      Logger.logDebug("VoicePlayer", "encode end");
      player.encoder.flush();

      // Example: with remaining 2, the first pass plays with the gap and leaves 1. The next pass
      // plays with gap 0, reaches 0, and the job is removed.
      if (--job.remaining <= 0) {
        player.jobs.remove(index);
      }
    }
    while (((index = VoicePlayer.nextIndex(player)) >= 0) && (VoicePlayer.STATE_STOPPING != player.state));
    VoicePlayer.finish(player);
  }
}
