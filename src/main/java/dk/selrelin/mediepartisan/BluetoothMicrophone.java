/*
 * Routes audio input to a Bluetooth headset microphone, opens a mono 16-bit recorder on it, and
 * restores the earlier routing on close. Before Android S it starts SCO and waits for the
 * connected broadcast; from S on it picks a headset among the communication devices. The
 * constructor records the current audio mode, open switches to communication mode and close puts
 * the mode back, so close should follow open on the same instance.
 */
package dk.selrelin.mediepartisan;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

final class BluetoothMicrophone implements AutoCloseable {
    private final Context context;
    private final AudioManager manager;
    private final boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    private final int previousMode;
    private AudioDeviceInfo previousDevice;
    private boolean routeRequested;

    BluetoothMicrophone(Context context) {
        this.context = context;
        manager = context.getSystemService(AudioManager.class);
        previousMode = manager.getMode();
    }

    static boolean isHeadset(AudioDeviceInfo device) {
        return device != null && (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    /**
     * The legacy SCO path records at 8 kHz and the newer device route at 16 kHz; openRecorder uses
     * this rate.
     */
    int sampleRate() { return legacy ? 8_000 : 16_000; }

    /**
     * active lets the caller abandon the legacy wait early. When no headset route is obtained,
     * either path throws IllegalStateException and leaves the mode switched until close.
     */
    AudioRecord open(BooleanSupplier active) {
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (legacy) {
            // Set before the connection is confirmed so that close stops SCO even after a timeout.
            routeRequested = true;
            manager.startBluetoothSco();
            long deadline = SystemClock.elapsedRealtime() + 3_000;
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            while (active.getAsBoolean() && SystemClock.elapsedRealtime() < deadline) {
                // A null receiver returns the last sticky SCO state broadcast without registering
                // anything. The state is polled every 50 ms for up to 3 seconds.
                Intent state = context.registerReceiver(null, filter);
                if (state != null && state.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                        == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    manager.setBluetoothScoOn(true);
                    return openRecorder();
                }
                SystemClock.sleep(50);
            }
        } else {
            // Remembered so close can return to it. The first device that isHeadset accepts and
            // the manager agrees to use wins.
            previousDevice = manager.getCommunicationDevice();
            for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                if (isHeadset(device) && manager.setCommunicationDevice(device)) {
                    routeRequested = true;
                    return openRecorder();
                }
            }
        }
        throw new IllegalStateException("Bluetooth-mikrofon ikke tilgængelig. Tilslut et headset med mikrofon.");
    }

    private AudioRecord openRecorder() {
        int rate = sampleRate();
        int minimum = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) {
            throw new IllegalStateException("Bluetooth-mikrofonens lydformat kunne ikke åbnes.");
        }
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minimum, rate / 5));
        try {
            recorder.startRecording();
        } catch (RuntimeException exception) {
            // Releases the recorder before rethrowing, since the caller never receives it.
            recorder.release();
            throw exception;
        }
        return recorder;
    }

    @Override public void close() {
        try {
            if (routeRequested) {
                if (legacy) {
                    manager.setBluetoothScoOn(false);
                    manager.stopBluetoothSco();
                } else if (previousDevice == null
                        || !manager.setCommunicationDevice(previousDevice)) {
                    manager.clearCommunicationDevice();
                }
            }
        } finally {
            // Runs even if undoing the route throws, so the original mode is restored in every
            // case.
            manager.setMode(previousMode);
        }
    }
}
