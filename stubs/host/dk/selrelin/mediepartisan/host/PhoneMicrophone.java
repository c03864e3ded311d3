/*
 * Stand-in for the phone's microphone, fed to every AudioRecord through Robolectric's
 * ShadowAudioRecord source: a steady 440 Hz tone at -12 dBFS as 16-bit PCM at the recorder's rate
 * and channel count, recorded in real time. A blocking read waits until its samples have been
 * recorded; a non-blocking read returns what has been recorded so far, at most half a second,
 * as the recorder's buffer overruns.
 */
package dk.selrelin.mediepartisan.host;

import android.media.AudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

final class PhoneMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private static final double TONE_HZ = 440;
    private static final double AMPLITUDE = 8_192;
    private final int rate;
    private final int channels;
    private final long started = System.nanoTime();
    /** Sample frames handed out so far. */
    private long frames;

    private PhoneMicrophone(AudioRecord recorder) {
        rate = recorder.getSampleRate();
        channels = recorder.getChannelCount();
    }

    static void install() {
        Map<AudioRecord, PhoneMicrophone> recorders = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(recorder -> recorders.computeIfAbsent(recorder, PhoneMicrophone::new));
    }

    @Override
    public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        int wanted = size / channels;
        if (blocking) {
            long due = started + (frames + wanted) * 1_000_000_000L / rate;
            for (long wait; (wait = due - System.nanoTime()) > 0;) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
        } else {
            long recorded = (System.nanoTime() - started) * rate / 1_000_000_000L;
            frames = Math.max(frames, recorded - rate / 2);
            wanted = (int) Math.min(wanted, recorded - frames);
        }
        for (int frame = 0; frame < wanted; frame++, frames++) {
            short sample = (short) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * frames / rate));
            for (int channel = 0; channel < channels; channel++) data[offset++] = sample;
        }
        return wanted * channels;
    }
}
