/*
 * Exercises the NDI path of the app under Robolectric: importing the libndi.so runtime through the
 * document picker, sending the back camera and microphone from MainActivity, the sound queue of
 * NdiStream, and opening NdiMixerActivity. Before each test, setUp installs Host and saves one
 * selected profile whose output is NDI. Tests that send first copy the prepared library into
 * NdiRuntime.file. They then find the new sender by comparing DnsSdNetwork.listeningPorts before
 * and after, and read it back through an NdiReceiver built by receiver. Sound is read with hear,
 * which gathers bytes from the receiver until enough have come or about three seconds pass.
 */
package dk.selrelin.mediepartisan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;

import dk.selrelin.mediepartisan.host.DnsSdNetwork;
import dk.selrelin.mediepartisan.host.Host;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NdiTest {
    /**
     * Absolute path of the prepared libndi.so under target; tests import it, or copy it to
     * NdiRuntime.file so the runtime is already present.
     */
    private static final File STAND_IN = new File("target/ndi-stub/libndi.so").getAbsoluteFile();
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // One profile with NDI output, saved as selected index 0, so Start in MainActivity sends
        // over NDI.
        new ProfileStore(app).save(new ProfileStore.State(new ArrayList<>(List.of(
                new ProfileStore.Profile("Studie", "", false, false, false, 1500,
                        ProfileStore.Output.NDI))), 0));
    }

    @Test
    public void startAsksForTheRuntimeAndImportsOnlyAnNdiLibrary() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File text = File.createTempFile("notes", ".txt");
        Files.writeString(text.toPath(), "ikke et bibliotek");
        // A plain text file is refused with a toast and must leave nothing behind in files/ndi.
        assertTrue(importThrough(activity, text).startsWith("NDI-runtime kunne ikke importeres"));
        // An empty array rather than null, so the ndi directory exists but the failed import left
        // no file in it.
        assertArrayEquals(new String[0], new File(app.getFilesDir(), "ndi").list());
        // The same Start press now takes the library, and NdiRuntime.file then points at an
        // existing file.
        assertEquals("NDI-runtime importeret", importThrough(activity, STAND_IN));
        assertTrue(NdiRuntime.file(app).isFile());
    }

    @Test
    public void startSendsCameraAndMicrophoneAndStopEndsTheSender() throws Exception {
        NdiRuntime.file(app).getParentFile().mkdirs();
        // With the runtime already in place, Start sends at once instead of opening the file
        // picker.
        Files.copy(STAND_IN.toPath(), NdiRuntime.file(app).toPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(activity, "Kamera · ");
        Ui.pick("Telefonens bagkamera");
        // Two rounds check that a second Start after Stop brings up a sender again and frees its
        // port again.
        for (int start = 0; start < 2; start++) {
            // Ports already listening before Start, so receiver can tell which new port belongs to
            // this sender.
            Set<Integer> ports = DnsSdNetwork.listeningPorts();
            Ui.click(activity, "Start");
            Ui.await(() -> Ui.text(activity, "NDI-kilde · Studie") != null);
            try (NdiReceiver receiver = receiver(ports)) {
                // The back camera's 1280 × 720 pictures stand upright, darkest at the top right,
                // with a red bar across the middle.
                Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
                boolean[] received = {false};
                // The |= latches the first true result, so the condition stays true once a picture
                // has been copied into frame.
                Ui.await(() -> received[0] |= receiver.video(frame));
                assertTrue(Color.luminance(frame.getPixel(715, 5))
                        < Color.luminance(frame.getPixel(5, 5)));
                boolean red = false;
                // Scans the middle column from top to bottom for at least one pixel whose red
                // exceeds its blue by more than 100.
                for (int y = 0; y < 1280; y++) {
                    int color = frame.getPixel(360, y);
                    red |= Color.red(color) > Color.blue(color) + 100;
                }
                assertTrue(red);
                // 19_200 bytes of little-endian 16-bit samples is 9600 values to search for the
                // loudest.
                ShortBuffer sound = ByteBuffer.wrap(hear(receiver, 19_200))
                        .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                // The peak is the largest absolute sample; 8192 is a quarter of 32768, full scale
                // for 16-bit sound, and the tolerance of 64 allows for rounding.
                int peak = 0;
                while (sound.hasRemaining()) peak = Math.max(peak, Math.abs(sound.get()));
                // The microphone's tone at -12 dBFS.
                assertEquals(8192, peak, 64);
            }
            Ui.click(activity, "Stop");
            Ui.await(() -> !NdiStream.isActive() && Ui.text(activity, "Kamera stoppet") != null);
            // After Stop the listening ports are the same as before Start, so the sender released
            // its port.
            assertEquals(ports, DnsSdNetwork.listeningPorts());
        }
    }

    @Test
    public void importTakesAtMost64MiBOfAnNdiLibrary() throws Exception {
        File candidate = File.createTempFile("libndi", ".so");
        Files.copy(STAND_IN.toPath(), candidate.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (RandomAccessFile file = new RandomAccessFile(candidate, "rw")) {
            // 64L << 20 is 67,108,864 bytes, which the import accepts; one byte more must be
            // refused with the message below.
            file.setLength(64L << 20);
            NdiRuntime.importLibrary(app, Uri.fromFile(candidate));
            file.setLength((64L << 20) + 1);
        }
        assertEquals("Vælg Android-filen libndi.so", assertThrows(IOException.class,
                () -> NdiRuntime.importLibrary(app, Uri.fromFile(candidate))).getMessage());
        candidate.delete();
        // A shared library from java.library.path that is not libndi.so is refused for what it is,
        // not for its size.
        Uri avutil = Uri.fromFile(new File(System.getProperty("java.library.path"),
                "libmediepartisan_hx_avutil.so"));
        assertTrue(assertThrows(IOException.class, () -> NdiRuntime.importLibrary(app, avutil))
                .getMessage().startsWith("Vælg den officielle libndi.so"));
        // Only the library accepted at 64 MiB remains; neither refused import added a file.
        assertArrayEquals(new String[] {"libndi.so"}, new File(app.getFilesDir(), "ndi").list());
    }

    @Test
    public void streamSendsQueuedSoundInOrderOnceDueAndStopsWhenTheQueueIsFull()
            throws Exception {
        NdiRuntime.file(app).getParentFile().mkdirs();
        Files.copy(STAND_IN.toPath(), NdiRuntime.file(app).toPath());
        Set<Integer> ports = DnsSdNetwork.listeningPorts();
        List<String> status = new CopyOnWriteArrayList<>();
        NdiStream stream = new NdiStream(app, "Regel", 1, false, status::add);
        try (NdiReceiver receiver = receiver(ports)) {
            // The first packet is due in 10 s and holds back the second, which is due now.
            long now = SystemClock.elapsedRealtime();
            stream.cameraSamples(sound(1000), now + 10_000);
            stream.cameraSamples(sound(2000), now);
            // Both packets are queued; nothing arriving within 300 ms shows the packet that is due
            // now waits behind the earlier one.
            Thread.sleep(300);
            assertEquals(0, receiver.audio(new byte[3840]));
            // Moves SystemClock.elapsedRealtime ten seconds on under Robolectric, which makes the
            // first packet due.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            ShortBuffer heard = ByteBuffer.wrap(hear(receiver, 3840))
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            // Each 480-sample packet comes out as 960 values: 0 to 959 hold the first packet's
            // 1000 and 960 to 1919 the second's 2000, so queue order was kept.
            assertEquals(1000, heard.get(0));
            assertEquals(1000, heard.get(959));
            assertEquals(2000, heard.get(960));
            assertEquals(2000, heard.get(1919));
            // These packets are due in a minute, so they stay queued; 48 of them still fit without
            // closing the stream.
            for (int packet = 0; packet < 48; packet++) {
                stream.cameraSamples(sound(0), now + 60_000);
            }
            assertFalse(stream.isClosed());
            // One more waiting packet overflows the queue, which reports the status line below and
            // closes the stream.
            stream.cameraSamples(sound(0), now + 60_000);
            assertEquals("NDI-forbindelsen stoppede, fordi lydkøen blev fuld",
                    status.get(status.size() - 1));
            assertTrue(stream.isClosed());
        }
        // close is called after isClosed is already true, then the test waits until the stream
        // reports itself released.
        stream.close();
        while (!stream.isReleased()) Thread.sleep(10);
    }

    @Test
    public void videomixerOpensAndSearchesForSources() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(activity, "Videomixer");
        // The click starts NdiMixerActivity for a result; its intent is reused to build the mixer.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<NdiMixerActivity> mixer =
                Robolectric.buildActivity(NdiMixerActivity.class, intent).setup();
        for (String text : new String[] {"Søger efter NDI-kilder på lokalnettet…",
                "Vælg videokilde", "Aflyt kildelyd", "Administrer profiler", "Tag til live",
                "Stop udsendelse"}) {
            assertNotNull(text, Ui.text(mixer.get(), text));
        }
        mixer.pause().stop().destroy();
    }

    /** 10 ms of mono sound at 48 kHz, every sample the given value. */
    private static byte[] sound(int value) {
        // 960 bytes hold 480 little-endian 16-bit samples, which at 48 kHz is 10 ms.
        ByteBuffer pcm = ByteBuffer.allocate(960).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) pcm.putShort((short) value);
        return pcm.array();
    }

    private static byte[] hear(NdiReceiver receiver, int bytes) throws Exception {
        byte[] heard = new byte[bytes];
        // Reads up to 300 times with 10 ms pauses, about three seconds; each read asks only for
        // what is still missing, and any part not received stays zero.
        for (int got = 0, wait = 0; got < bytes && wait < 300; wait++) {
            byte[] part = new byte[bytes - got];
            int count = receiver.audio(part);
            System.arraycopy(part, 0, heard, got, count);
            got += count;
            Thread.sleep(10);
        }
        return heard;
    }

    /** A receiver for the sender that came up since the given ports, made as the mixer does. */
    private NdiReceiver receiver(Set<Integer> before) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, for a listening port that was not in
        // before.
        for (int wait = 0; wait < 500; wait++) {
            Set<Integer> ports = DnsSdNetwork.listeningPorts();
            ports.removeAll(before);
            if (!ports.isEmpty()) {
                NdiRuntime.loadHxCodecs(app);
                return new NdiReceiver(NdiRuntime.file(app).getPath(), "Mediepartisan",
                        "127.0.0.1:" + ports.iterator().next());
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Ingen NDI-kilde lytter");
    }

    private String importThrough(MainActivity activity, File file) throws Exception {
        // Clears the last toast so the wait below cannot return one left over from an earlier
        // import.
        ShadowToast.reset();
        // Without an imported runtime, Start opens the document picker instead of sending.
        Ui.click(activity, "Start");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        Ui.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
