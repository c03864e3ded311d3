/*
 * Plays interleaved 16-bit stereo PCM at 48 kHz through one streaming AudioTrack that the first
 * play call builds and close releases; a later play builds a new one.
 */
package dk.selrelin.mediepartisan;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

final class MixerMonitor implements AutoCloseable {
  private static final int RATE = 48_000;
  static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
      .build();

  private AudioTrack track;

  void play(final byte[] pcm) {
    if (track == null) {
      final int minimum = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO,
          AudioFormat.ENCODING_PCM_16BIT);
      if (minimum <= 0) throw new IllegalStateException("Stereoudgangen er utilgængelig");
      // The buffer is three times the first chunk or the platform minimum, whichever is larger; a
      // 3840-byte chunk asks for 11520 bytes.
      track = new AudioTrack.Builder()
          .setAudioAttributes(ATTRIBUTES)
          .setAudioFormat(new AudioFormat.Builder()
              .setSampleRate(RATE)
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
              .build())
          .setBufferSizeInBytes(Math.max(minimum, pcm.length * 3))
          .setTransferMode(AudioTrack.MODE_STREAM)
          .build();
      track.play();
    }
    // Non-blocking, so bytes that do not fit are neither written nor retried; only a negative
    // result throws.
    final int written = track.write(pcm, 0, pcm.length, AudioTrack.WRITE_NON_BLOCKING);
    if (written < 0) throw new IllegalStateException("Lydudgangen blev afbrudt");
  }

  @Override
  public void close() {
    if (track == null) return;
    track.release();
    track = null;
  }
}
