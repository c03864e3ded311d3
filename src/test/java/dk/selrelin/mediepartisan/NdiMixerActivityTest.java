/*
 * Exercises NdiMixerActivity as a user would, opening it from MainActivity and driving it by
 * visible text. Inputs are phone cameras, an attached CanonCamera and an NDI source on the local
 * network; outputs are SRT or NDI. The NDI source is a sender on a background thread feeding a
 * blue picture and a square wave through a stub libndi.so, and the same stub is copied into the
 * app as its imported runtime. Tests set up sources and profiles, call open(), then wait on status
 * texts. tearDown destroys the mixer, stops the feeder and sender, and waits until no NDI or SRT
 * encoder is active, so each test starts without leftover streams.
 */
package dk.selrelin.mediepartisan;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import dk.selrelin.mediepartisan.host.CanonCamera;
import dk.selrelin.mediepartisan.host.DnsSdNetwork;
import dk.selrelin.mediepartisan.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The video mixer, opened from MainActivity's "Videomixer" and driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class NdiMixerActivityTest {
    /**
     * Points to the stub runtime under target. It is copied in as the app's runtime and also
     * returned from the file picker in the import test.
     */
    private static final File RUNTIME = new File("target/ndi-stub/libndi.so").getAbsoluteFile();
    private Application app;
    private MainActivity main;
    private ActivityController<NdiMixerActivity> controller;
    private NdiMixerActivity mixer;
    private NdiStream sender;
    /**
     * Written by the test thread and read by the feeder loop.
     */
    private volatile boolean sending;
    private Thread feeder;

    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        // The feeder must leave its loop and be joined before sender is closed, since it calls
        // sender on every pass.
        sending = false;
        if (feeder != null) feeder.join();
        if (sender != null) sender.close();
        // Waits on both static activity flags, so streams left by the mixer cannot carry into the
        // next test.
        Ui.await(() -> !NdiStream.isActive() && !SrtStream.isEncoderActive());
    }

    @Test
    public void sourcesAreListedInPortraitAndInTwoColumnsInLandscape() throws Exception {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // With both phone cameras removed and nothing else set up, the chooser has nothing to
        // list.
        shadowOf(cameras).removeCamera("0");
        shadowOf(cameras).removeCamera("1");
        open();
        Ui.click(mixer, "Vælg videokilde");
        assertNotNull(Ui.text(mixer, "Ingen videokilder fundet endnu"));
        // Closes this mixer so the second round uses a new one.
        controller.pause().stop().destroy();

        Host.install();
        CanonCamera.attach();
        ndiSource();
        // ndiSource() imported the runtime; deleting it means choosing the NDI source needs a new
        // import.
        Files.delete(NdiRuntime.file(app).toPath());
        open();
        Ui.click(mixer, "Vælg videokilde");
        // After Host.install again, the list holds the back camera, the front camera, the Canon
        // and then the NDI source.
        assertEquals(List.of("Bagkamera · 0", "Frontkamera · 1", "Canon 60D (USB)",
                "Mediepartisan (Kamera)"), Ui.items(Ui.latest()));
        View take = Ui.text(mixer, "Tag til live");
        // In portrait, the take button's row is vertical.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) take.getParent()).getOrientation());

        RuntimeEnvironment.setQualifiers("+land");
        // After the turn, the row is horizontal. The open list dialog is replaced by a chooser
        // with one column for phone and USB cameras and one for NDI.
        controller.configurationChange(app.getResources().getConfiguration());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) take.getParent()).getOrientation());
        assertFalse(Ui.latest().isShowing());
        Dialog chooser = ShadowDialog.getLatestDialog();
        View columns = chooser.getWindow().getDecorView();
        assertNotNull(Ui.text(columns, "Telefon og USB-kameraer"));
        // The NDI list is the second child of its heading's parent.
        ListView ndi = (ListView) ((ViewGroup) Ui.text(columns, "NDI på lokalnettet").getParent())
                .getChildAt(1);
        assertEquals("Mediepartisan (Kamera)", ndi.getItemAtPosition(0));
        shadowOf(ndi).performItemClick(0);
        Ui.idle();
        // Picking the source closes the chooser; with no runtime, the mixer asks for one instead
        // of previewing.
        assertFalse(chooser.isShowing());
        // No runtime imported yet: the picker opens, and the chosen libndi.so is imported.
        Intent picker = shadowOf(mixer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertNotNull(Ui.text(mixer, "Importér Android-filen libndi.so for at bruge NDI"));
        // Returns the stub file as the picked document, which the mixer imports as its runtime.
        shadowOf(mixer).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(RUNTIME)));
        await("NDI-runtime importeret. Vælg kilde eller destination igen.");
        assertTrue(NdiRuntime.file(app).isFile());
    }

    @Test
    public void previewShowsEachSourceWithItsSound() throws Exception {
        CanonCamera.attach();
        ndiSource();
        open();
        choose("Vælg videokilde", "Bagkamera · 0");
        await("Forhåndsvisning · Bagkamera · 0");
        // Each source shows its own sound line; here the phone microphone reads -12 dBFS on both
        // channels.
        await("Telefonmikrofon · V -12 / H -12 dBFS");
        // The phone's own microphone is not played back.
        assertFalse(Ui.text(mixer, "Aflyt kildelyd").isEnabled());
        choose("Bagkamera · 0", "Canon 60D (USB)");
        await("Forhåndsvisning · Canon 60D (USB)");
        await("Canon USB-stereo · V -12 / H -12 dBFS");
        choose("Canon 60D (USB)", "Mediepartisan (Kamera)");
        await("Forhåndsvisning · Mediepartisan (Kamera)");
        // The feeder's square wave sets only high bytes to ±64, giving samples of ±16384, half of
        // full scale, hence -6 dBFS.
        await("NDI-lyd · V -6 / H -6 dBFS");
        // The preview is the first child three levels above the take button.
        ImageView preview = (ImageView) ((ViewGroup) Ui.text(mixer, "Tag til live").getParent()
                .getParent().getParent()).getChildAt(0);
        // A blue channel above 200 at (480, 270) shows the blue NDI frame reached the preview,
        // allowing for JPEG loss.
        Ui.await(() -> preview.getDrawable() != null && Color.blue(((BitmapDrawable) preview
                .getDrawable()).getBitmap().getPixel(480, 270)) > 200);
    }

    @Test
    public void listeningPlaysTheSourceUntilPressedAgainOrFocusIsLost() throws Exception {
        ndiSource();
        open();
        choose("Vælg videokilde", "Mediepartisan (Kamera)");
        await("NDI-lyd · V -6 / H -6 dBFS");
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener listener =
                (track, pcm, format) -> played.addAndGet(pcm.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        Ui.click(mixer, "Aflyt kildelyd");
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        // Listening asks for transient focus that lets other audio duck.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                audio.getLastAudioFocusRequest().durationHint);
        // Two seconds of stereo sound, and it is still playing.
        Ui.await(() -> played.get() >= 2 * 48_000 * 4);
        // Pressing again stops listening and gives the focus back.
        Ui.click(mixer, "Slå aflytning fra");
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
        Ui.click(mixer, "Aflyt kildelyd");
        // Losing focus for good must end listening without a press.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Ui.idle();
        // The button's label returning to its first text shows listening ended.
        assertNotNull(Ui.text(mixer, "Aflyt kildelyd"));
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void destinationIsMadeUnderManageProfilesChosenAndReloadedByMain() {
        open();
        Ui.click(mixer, "Vælg destination");
        // With no output profiles, the destination button only points to profile management.
        assertNotNull(Ui.text(mixer, "Opret en udgangsprofil under Administrer profiler"));
        Ui.click(mixer, "Administrer profiler");
        Ui.pick("Ny SRT-profil");
        AlertDialog editor = Ui.latest();
        Ui.field(editor, 0).setText("Studie");
        Ui.field(editor, 1).setText("srt://127.0.0.1:9000");
        Ui.press(editor, AlertDialog.BUTTON_POSITIVE);
        // The new profile now names the destination button; clicking it opens the destination list
        // holding just that profile.
        Ui.click(mixer, "SRT · Studie");
        assertEquals("Vælg destination", shadowOf(Ui.latest()).getTitle().toString());
        assertEquals(List.of("SRT · Studie"), Ui.items(Ui.latest()));
        Ui.pick("SRT · Studie");

        // Leaving the mixer finishes it, and the result main receives is a cancel.
        mixer.onBackPressed();
        assertTrue(mixer.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, NdiMixerActivity.class),
                Activity.RESULT_CANCELED, null);
        // Main still reloads the profiles and shows the one made inside the mixer.
        assertNotNull(Ui.text(main, "Studie · SRT"));
    }

    @Test
    public void takeSendsProgramOverSrtSwitchesStopsAndEndsWithTheListener() throws Exception {
        CanonCamera.attach();
        try (SrtReceiver receiver = new SrtReceiver()) {
            // Saves a single SRT profile aimed at the receiver, current from the start.
            profile(receiver.destination(), ProfileStore.Output.SRT);
            open();
            choose("Vælg videokilde", "Bagkamera · 0");
            await("Forhåndsvisning · Bagkamera · 0");
            Ui.click(mixer, "Tag til live");
            // Taking live starts BroadcastService. It is built here from the intent the app
            // started, so its notification and wake lock can be checked.
            ServiceController<BroadcastService> service = Robolectric.buildService(
                    BroadcastService.class, shadowOf(app).getNextStartedService())
                    .create().startCommand(0, 1);
            assertEquals("Mediepartisan sender live", shadowOf(service.get())
                    .getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
            PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(wakeLock.isHeld());
            // While live, the profile and destination controls are locked.
            assertFalse(Ui.text(mixer, "SRT · Studie").isEnabled());
            assertFalse(Ui.text(mixer, "Administrer profiler").isEnabled());
            await("Program · Bagkamera · 0");
            Ui.await(() -> arrived(receiver));

            choose("Bagkamera · 0", "Canon 60D (USB)");
            await("Forhåndsvisning · Canon 60D (USB)");
            Ui.click(mixer, "Tag til live");
            await("Program · Canon 60D (USB)");
            // Switching the program source does not stop the service.
            assertNull(shadowOf(app).getNextStoppedService());

            Ui.click(mixer, "Stop udsendelse");
            // Stopping needs a confirmation.
            Ui.press(Ui.latest(), AlertDialog.BUTTON_POSITIVE);
            await("Udsendelse stoppet");
            assertFalse(SrtStream.isEncoderActive());
            assertNotNull(shadowOf(app).getNextStoppedService());
            // After the service is destroyed, the wake lock is no longer held.
            service.destroy();
            assertFalse(wakeLock.isHeld());
            assertTrue(Ui.text(mixer, "SRT · Studie").isEnabled());
        }
        // The listener is gone: the next broadcast ends by itself.
        Ui.click(mixer, "Tag til live");
        // With no receiver listening, the broadcast fails and reports itself broken off, after
        // which the controls unlock again.
        await("Udsendelsen blev afbrudt");
        Ui.await(() -> Ui.text(mixer, "SRT · Studie").isEnabled());
    }

    @Test
    public void takeSendsProgramToNdiAndStopUnlocksOnlyOnceReleased() throws Exception {
        runtime();
        profile("", ProfileStore.Output.NDI);
        open();
        choose("Vælg videokilde", "Bagkamera · 0");
        await("Forhåndsvisning · Bagkamera · 0");
        // Records the ports already listening before the take, so the new one afterwards is the
        // NDI output's.
        Set<Integer> ports = DnsSdNetwork.listeningPorts();
        Ui.click(mixer, "Tag til live");
        await("NDI-kilde · Studie");
        Set<Integer> output = DnsSdNetwork.listeningPorts();
        output.removeAll(ports);
        try (NdiReceiver receiver = new NdiReceiver(NdiRuntime.file(app).getPath(),
                "Mediepartisan (Studie)", "127.0.0.1:" + output.iterator().next())) {
            Bitmap picture = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
            byte[] sound = new byte[7680];
            boolean[] got = new boolean[2];
            // got[] keeps a success across retries, since a later call may find no new frame.
            Ui.await(() -> got[0] |= receiver.video(picture));
            // Sound must be present and not all zero.
            Ui.await(() -> got[1] |= receiver.audio(sound) > 0
                    && !Arrays.equals(sound, new byte[7680]));
        }
        // Two confirmations were opened; the second comes after the stop and does nothing.
        Ui.click(mixer, "Stop udsendelse");
        // Keeps the first confirmation; clicking the button again opens a second one.
        AlertDialog first = Ui.latest();
        Ui.text(mixer, "Stop udsendelse").performClick();
        // Confirming the first dialog begins the stop.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Tasks run one at a time up to the stop, so the loop's release report can't come first.
        for (int i = 0; i < 100 && Ui.text(mixer, "Lukker udsendelse…") == null; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // The closing text must show while the destination stays locked.
        assertNotNull(Ui.text(mixer, "Lukker udsendelse…"));
        assertFalse(Ui.text(mixer, "NDI · Studie").isEnabled());
        Ui.press(Ui.latest(), AlertDialog.BUTTON_POSITIVE);
        // The destination unlocks only once the release is reported, and by then NDI is no longer
        // active.
        Ui.await(() -> Ui.text(mixer, "NDI · Studie").isEnabled());
        assertFalse(NdiStream.isActive());
    }

    @Test
    public void switchingKeepsTheCanonOpenAndReusesTheProgram() throws Exception {
        CanonCamera camera = CanonCamera.attach();
        runtime();
        profile("", ProfileStore.Output.NDI);
        open();
        choose("Vælg videokilde", "Canon 60D (USB)");
        await("Forhåndsvisning · Canon 60D (USB)");
        Ui.click(mixer, "Tag til live");
        await("Program · Canon 60D (USB)");
        AtomicBoolean closed = new AtomicBoolean(), watching = new AtomicBoolean(true);
        // Checks about once a millisecond whether the Canon session is closed and keeps any closed
        // sighting.
        Thread watcher = new Thread(() -> {
            while (watching.get()) {
                if (!camera.sessionOpen()) closed.set(true);
                LockSupport.parkNanos(1_000_000);
            }
        });
        watcher.start();
        // Moves preview and program between the Canon and the back camera several times.
        choose("Canon 60D (USB)", "Bagkamera · 0");
        await("Forhåndsvisning · Bagkamera · 0");
        Ui.click(mixer, "Tag til live");
        await("Program · Bagkamera · 0");
        choose("Bagkamera · 0", "Canon 60D (USB)");
        await("Forhåndsvisning · Canon 60D (USB)");
        choose("Canon 60D (USB)", "Bagkamera · 0");
        await("Forhåndsvisning · Bagkamera · 0");
        watching.set(false);
        watcher.join();
        // The Canon session stayed open through every switch.
        assertFalse(closed.get());
    }

    /** Canon sound: mono is widened to stereo, 5 blocks prebuffer, 2 per tick, at most 12 kept. */
    @Test
    public void canonSoundIsWidenedAndQueued() throws Exception {
        // Built with nulls and closed at once, so only the queue logic runs; addAudio is private
        // and reached by reflection.
        MixerCanonInput canon = new MixerCanonInput(null, null);
        canon.close();
        Method add = MixerCanonInput.class.getDeclaredMethod("addAudio", byte[].class, int.class);
        add.setAccessible(true);
        byte[] mono = new byte[1920 * 5 + 100];
        // Each 16-bit mono sample has its frame index, mod 256, in the low byte and 0 in the high
        // byte.
        for (int i = 0; i < mono.length; i += 2) mono[i] = (byte) (i / 2);
        // One tick takes 7680 bytes, which is two stereo blocks of 960 frames.
        byte[] tick = new byte[7680];
        // Adds 4 mono blocks of 1920 bytes plus 100 bytes. That is below the 5-block prebuffer, so
        // the tick is silent.
        add.invoke(canon, Arrays.copyOf(mono, 1920 * 4 + 100), 1);
        canon.audio(tick);
        assertArrayEquals(new byte[7680], tick);
        // Brings the queue to at least five mono blocks, so the tick now returns blocks 0 and 1
        // widened.
        add.invoke(canon, Arrays.copyOfRange(mono, 1920 * 4, 1920 * 5), 1);
        canon.audio(tick);
        for (int frame = 0; frame < 1920; frame++) {
            // Widening copies each mono sample to both channels, at bytes frame × 4 and frame × 4
            // + 2.
            assertEquals((byte) frame, tick[frame * 4]);
            assertEquals((byte) frame, tick[frame * 4 + 2]);
        }
        // Adds 20 stereo blocks, each filled with its own index, on top of the 3 still queued.
        // Only the newest 12, blocks 8 to 19, are kept.
        for (int block = 0; block < 20; block++) {
            byte[] stereo = new byte[3840];
            Arrays.fill(stereo, (byte) block);
            add.invoke(canon, stereo, 2);
        }
        // Six ticks take the blocks two at a time: 8 and 9, 10 and 11, up to 18 and 19.
        for (int block = 8; block < 20; block += 2) {
            canon.audio(tick);
            assertEquals(block, tick[0]);
            assertEquals(block + 1, tick[3840]);
        }
        // The queue is now empty, so the tick is silent again.
        canon.audio(tick);
        assertArrayEquals(new byte[7680], tick);
        // Four blocks and ten bytes after running dry fall below the prebuffer again, so output
        // waits once more.
        add.invoke(canon, new byte[3840 * 4 + 10], 2);
        canon.audio(tick);
        assertArrayEquals(new byte[7680], tick);
    }

    private void open() {
        // Opens the mixer the way a user does, from MainActivity's button, and builds it from the
        // intent main started for a result.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(main, "Videomixer");
        controller = Robolectric.buildActivity(NdiMixerActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        mixer = controller.get();
    }

    /** Clicks the source button, which shows the current source, and picks the source. */
    private void choose(String button, String source) {
        Ui.click(mixer, button);
        Ui.pick(source);
    }

    private void await(String text) throws InterruptedException {
        Ui.await(() -> Ui.text(mixer, text) != null);
    }

    /**
     * receiver.codecs() can throw a checked exception; it is rethrown as AssertionError so the
     * test fails.
     */
    private static boolean arrived(SrtReceiver receiver) {
        try {
            return Set.copyOf(receiver.codecs()).equals(Set.of("h264", "aac"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void runtime() throws Exception {
        // Copies the stub to where NdiRuntime.file points, replacing any earlier copy, as an
        // import would.
        Files.createDirectories(NdiRuntime.file(app).toPath().getParent());
        Files.copy(RUNTIME.toPath(), NdiRuntime.file(app).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private void profile(String destination, ProfileStore.Output output) throws Exception {
        // Saves one profile named Studie at index 0, so it is current.
        new ProfileStore(app).save(new ProfileStore.State(new ArrayList<>(List.of(
                new ProfileStore.Profile("Studie", destination, false, false, false, 1500,
                        output))), 0));
    }

    /**
     * Another phone on the network sending NDI "Kamera" through the runtime: a blue picture and a
     * -6 dBFS square wave, 25 times a second, which DNS-SD finds.
     */
    private void ndiSource() throws Exception {
        runtime();
        // Status reports from the sender are ignored.
        sender = new NdiStream(app, "Kamera", 2, false, status -> {});
        Bitmap picture = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] frame = jpeg.toByteArray();
        byte[] sound = new byte[7680];
        // Odd bytes are the high bytes of 16-bit samples: 64 or -64, switching every 100 bytes, a
        // square wave of ±16384. 7680 bytes is 40 ms of 48 kHz stereo, matching the 40 ms sleep.
        for (int i = 1; i < sound.length; i += 2) sound[i] = (byte) (i % 200 < 100 ? 64 : -64);
        sending = true;
        feeder = new Thread(() -> {
            while (sending) {
                // Each pass sends one frame and one sound chunk stamped with the clock, until
                // sending turns false.
                sender.frame(frame, SystemClock.elapsedRealtime());
                sender.cameraSamples(sound, SystemClock.elapsedRealtime());
                SystemClock.sleep(40);
            }
        });
        feeder.start();
    }
}
