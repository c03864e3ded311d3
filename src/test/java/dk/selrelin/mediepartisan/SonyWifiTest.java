/*
 * Tests the Sony PC Remote input, using a SonyCamera from the host package on 127.0.0.1. The
 * camera is chosen by address, login and an approved key fingerprint, then shown, stopped, and
 * sent over SRT with the phone or headset microphone. The parsing in SonyWifiInput of property
 * lists and Live View frames is also covered. The activity controller and camera are fields, so
 * tearDown can stop both even when an assertion fails. sonyForm opens the Sony dialog, choose
 * fills and submits it, and approve then waits for the fingerprint question and accepts it. The
 * parsing tests build byte input by hand with properties, string and frame, and feed puts frame
 * bytes into a SonyWifiInput by reflection.
 */
package dk.selrelin.mediepartisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import dk.selrelin.mediepartisan.host.Host;
import dk.selrelin.mediepartisan.host.SonyCamera;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SonyWifiTest {
    private static final String SELECTED = "Kamera · Sony PC Remote (Wi-Fi) · 127.0.0.1";
    private SonyCamera camera;
    private ActivityController<MainActivity> app;

    @Before public void setUp() {
        Host.install();
    }

    @After public void tearDown() {
        // The activity goes first, then the camera, so a test that fails midway still frees both.
        if (app != null) app.pause().stop().destroy();
        if (camera != null) camera.close();
    }

    @Test public void sonyCameraIsChosenByItsApprovedFingerprint() throws Exception {
        camera = new SonyCamera("sony", "hemmelig");
        app = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog form = sonyForm();
        assertEquals("Indtast kameraets IPv4-adresse", choose(form, "127.0.0.256", "sony", "hemmelig", 0).getError());
        // A username of only a space counts as empty, and the error goes on field 1.
        assertEquals("Udfyld feltet", choose(form, "127.0.0.1", " ", "hemmelig", 1).getError());
        assertEquals("Udfyld feltet", choose(form, "127.0.0.1", "sony", "", 2).getError());
        EditText address = choose(form, "127.0.0.2", "sony", "hemmelig", 0);
        Ui.await(() -> address.getError() != null && address.getError().toString().startsWith("Kunne ikke hente kameraets fingeraftryk"));

        // Approving a fingerprint seen for the first time closes the form and selects the camera.
        approve(form, "127.0.0.1", "sony", "hemmelig", "Godkend Sony-kamera");
        assertFalse(form.isShowing());
        assertNotNull(Ui.text(app.get(), SELECTED));

        // The camera gets a new key: the new fingerprint is asked for, stored, and the login typed again.
        camera.close();
        camera = new SonyCamera("sony", "hemmelig");
        AlertDialog again = sonyForm();
        // The same address with a different key gets the changed-fingerprint question instead of a
        // first approval.
        approve(again, "127.0.0.1", "sony", "hemmelig", "Kameraets fingeraftryk er ændret");
        // The accepted fingerprint is stored per address in the activity's preferences.
        assertEquals(camera.fingerprint, app.get().getPreferences(Context.MODE_PRIVATE).getString("sonyWifiKey:127.0.0.1", null));
        // The password field is emptied after the new key is accepted, so the login must be typed
        // again.
        assertEquals("", Ui.field(again, 2).getText().toString());
        choose(again, "127.0.0.1", "sony", "hemmelig", 0);
        Ui.await(() -> !again.isShowing());
    }

    @Test public void sonyCameraShowsFramesStopsAndIsRestored() throws Exception {
        camera = new SonyCamera("sony", "hemmelig");
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // The fingerprint is approved even with the wrong password, and the login fails only when
        // the camera is shown.
        approve(sonyForm(), "127.0.0.1", "sony", "forkert", "Godkend Sony-kamera");
        Ui.click(app.get(), "Vis kamera");
        Ui.await(() -> Ui.text(app.get(), "Sony SSH: kontrollér IP-adresse, login og fingeraftryk (") != null);

        AlertDialog form = sonyForm();
        choose(form, "127.0.0.1", "sony", "hemmelig", 0);
        Ui.await(() -> !form.isShowing());
        Ui.click(app.get(), "Vis kamera");
        // With the right login the preview shows 640 × 424 pictures and a rate.
        Ui.await(() -> Ui.text(app.get(), "640 × 424 · ") != null);
        assertTrue(Ui.text(app.get(), "640 × 424 · ").getText().toString().matches("640 × 424 · \\d+[.,]\\d billeder/s"));
        // The preview is the first child of the first child of the activity's root layout.
        ViewGroup screen = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        ImageView preview = (ImageView) ((ViewGroup) screen.getChildAt(0)).getChildAt(0);
        Bitmap first = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // Waits until a later picture differs from the first, so pictures keep coming.
        Ui.await(() -> !((BitmapDrawable) preview.getDrawable()).getBitmap().sameAs(first));
        // Four connections to the camera are open while showing; Stop must close them all.
        assertEquals(4, camera.connections());
        Ui.click(app.get(), "Stop");
        Ui.await(() -> Ui.text(app.get(), "Kamera stoppet") != null && camera.connections() == 0);

        // The login is kept under the key's fingerprint in the profiles preferences, longer than
        // 20 characters and without the password in plain text.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("profiles", Context.MODE_PRIVATE)
                .getString("sony_login:" + camera.fingerprint, "");
        assertTrue(stored.length() > 20);
        assertFalse(stored.contains("hemmelig"));
        app.pause().stop().destroy();
        // A new activity restores the chosen camera and fills the form with the stored address and
        // login.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(Ui.text(app.get(), SELECTED));
        AlertDialog restored = sonyForm();
        assertEquals("127.0.0.1", Ui.field(restored, 0).getText().toString());
        assertEquals("sony", Ui.field(restored, 1).getText().toString());
        assertEquals("hemmelig", Ui.field(restored, 2).getText().toString());
    }

    @Test public void sonyPicturesGoOutOverSrtWithTheMicrophoneOrSilence() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        camera = new SonyCamera("sony", "hemmelig");
        app = Robolectric.buildActivity(MainActivity.class).setup();
        approve(sonyForm(), "127.0.0.1", "sony", "hemmelig", "Godkend Sony-kamera");
        // The first round uses the phone microphone, the second the Bluetooth headset choice.
        for (boolean headset : new boolean[] {false, true}) {
            try (SrtReceiver receiver = new SrtReceiver()) {
                // Each round makes a new SRT profile that points at this round's receiver, and
                // Start then uses it.
                Ui.click(app.get(), "Administrer profiler");
                Ui.pick("Ny SRT-profil");
                AlertDialog editor = Ui.latest();
                Ui.field(editor, 0).setText(headset ? "Headset" : "Mikrofon");
                Ui.field(editor, 1).setText(receiver.destination());
                Ui.press(editor, AlertDialog.BUTTON_POSITIVE);
                Ui.click(app.get(), "Start");
                // Without a headset the microphone fails at once; sending goes on with silence.
                Ui.await(() -> arrived(receiver));
                Ui.await(() -> Ui.text(app.get(), headset ? "Bluetooth-mikrofon ikke tilgængelig. Tilslut et headset med mikrofon."
                        + " · SRT fortsætter med stilhed" : "Sendelyd · Telefonmikrofon · -12 dBFS") != null);
                Ui.await(() -> Ui.text(app.get(), "SRT · ") != null);
                Ui.click(app.get(), "Stop");
                // Stop must also leave no SRT encoder active before the receiver closes.
                Ui.await(() -> Ui.text(app.get(), "Kamera stoppet") != null && !SrtStream.isEncoderActive());
            }
            if (!headset) {
                // After the first round the form's headset option is switched on and saved for the
                // second.
                AlertDialog form = sonyForm();
                Ui.click(app.get(), "Brug mikrofon fra Bluetooth-headset");
                Ui.press(form, AlertDialog.BUTTON_POSITIVE);
                Ui.await(() -> !form.isShowing());
            }
        }
    }

    @Test public void liveViewAddressIsFoundPastEveryPropertyForm() throws Exception {
        byte[] list = properties(true);
        // With the live view property present, its URL string is returned.
        assertEquals("http://localhost:8080/liveviewstream", SonyWifiInput.findLiveViewUrl(list));
        // list.length - 1 is where the URL string ends, before the final byte.
        int urlEnd = list.length - 1;
        // Every prefix, from empty up to one that cuts into the URL string, must raise IOException
        // rather than return part of a result.
        for (int length = 0; length < urlEnd; length++) {
            byte[] truncated = Arrays.copyOf(list, length);
            assertThrows(IOException.class, () -> SonyWifiInput.findLiveViewUrl(truncated));
        }
        // Without the live view property the whole list is read and no URL is found.
        assertEquals("Sony leverede ingen Live View-adresse", message(properties(false)));
        byte[] unknownForm = properties(false);
        // Offset 8 is just past the count; 8 + 8 is the first property's form byte, here set to a
        // value the parser does not know.
        unknownForm[8 + 8] = 3;
        assertEquals("Ukendt Sony-egenskab", message(unknownForm));
        byte[] unknownType = properties(false);
        // 8 + 2 is the first property's data type field.
        unknownType[8 + 2] = 11;
        assertEquals("Ukendt Sony-datatype", message(unknownType));
        byte[] hugeArray = properties(false);
        // Bytes 47 to 50 are the element count of the UINT32 array property; 0xffffffff runs far
        // past the end of the list.
        Arrays.fill(hugeArray, 47, 51, (byte) 0xff);
        assertEquals("Ufuldstændig Sony-egenskab", message(hugeArray));
    }

    @Test public void liveViewFramesAreCutByTheirHeaders() throws Exception {
        // Three frames back to back: 3 picture bytes at offset 24, none, then 2 bytes at offset
        // 16.
        SonyWifiInput input = feed(frame(24, 3, 16, 8), frame(0, 0, 16, 4), frame(16, 2, 0, 0));
        assertEquals(3, input.nextFrame().length);
        // A header with a zero frame size yields null, and reading goes on with the next frame.
        assertNull(input.nextFrame());
        assertEquals(2, input.nextFrame().length);
        // Rejected headers: all zero, a picture starting at 8 inside the 16-byte header, an info
        // block starting at 8, and a picture of 8 MiB.
        int[][] invalid = {{0, 0, 0, 0}, {8, 4, 16, 4}, {16, 4, 8, 4}, {16, 8 * 1_048_576, 0, 0}};
        for (int[] header : invalid) {
            ByteBuffer bytes = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
            for (int value : header) bytes.putInt(value);
            assertEquals("Ugyldigt billede fra Sony Live View",
                    assertThrows(IOException.class, feed(bytes.array())::nextFrame).getMessage());
        }
    }

    private static byte[] frame(int frameStart, int frameSize, int infoStart, int infoSize) {
        // The frame runs to whichever ends later, the picture or the info block; (24, 3, 16, 8)
        // gives 27 bytes, with the 16-byte header first and zeros after it.
        int total = Math.max(frameStart + frameSize, infoStart + infoSize);
        return ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(frameStart).putInt(frameSize).putInt(infoStart).putInt(infoSize).array();
    }

    private static SonyWifiInput feed(byte[]... frames) throws Exception {
        var stream = new java.io.ByteArrayOutputStream();
        for (byte[] frame : frames) stream.write(frame);
        // The stream goes into the private frames field by reflection, so nextFrame reads these
        // bytes without a camera.
        var input = new SonyWifiInput(null, null);
        var field = SonyWifiInput.class.getDeclaredField("frames");
        field.setAccessible(true);
        field.set(input, new DataInputStream(new ByteArrayInputStream(stream.toByteArray())));
        return input;
    }

    /** UINT8 with a range, UINT16 with enumerations, an array of UINT32, a UINT128 and a string. */
    private static byte[] properties(boolean liveView) {
        // The leading 64-bit value is the property count: five, or six with the live view
        // property.
        ByteBuffer list = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN).putLong(liveView ? 6 : 5);
        list.putShort((short) 0x5001).putShort((short) 2).putShort((short) 0x0101).put(new byte[] {100, 80, 1, 0, 100, 1});
        list.putShort((short) 0x5007).putShort((short) 4).putShort((short) 0x0101).putShort((short) 280).putShort((short) 400)
                .put((byte) 2).putShort((short) 1).putShort((short) 280).putShort((short) 2).putShort((short) 400).putShort((short) 560);
        list.putShort((short) 0xd2f0).putShort((short) 0x4006).putShort((short) 0x0101).putInt(1).putInt(7).putInt(2).putInt(7).putInt(8).put((byte) 0);
        list.putShort((short) 0xd2f1).putShort((short) 10).putShort((short) 0x0101).put(new byte[32]).put((byte) 0);
        list.putShort((short) 0x5011).putShort((short) 0xffff).putShort((short) 0x0101);
        string(string(list, ""), "20260101T120000").put((byte) 0);
        if (liveView) {
            // The live view property comes last, so its string ends just before the final byte.
            list.putShort((short) 0xd278).putShort((short) 0xffff).putShort((short) 0x0101);
            string(string(list, ""), "http://localhost:8080/liveviewstream").put((byte) 0);
        }
        return Arrays.copyOf(list.array(), list.position());
    }

    private static ByteBuffer string(ByteBuffer list, String text) {
        // An empty string is a single zero byte; otherwise a length byte that counts the
        // terminator, then UTF-16LE characters and the terminator, so "ab" takes 1 + 6 bytes.
        if (text.isEmpty()) return list.put((byte) 0);
        return list.put((byte) (text.length() + 1)).put((text + "\0").getBytes(StandardCharsets.UTF_16LE));
    }

    private static String message(byte[] list) {
        return assertThrows(IOException.class, () -> SonyWifiInput.findLiveViewUrl(list)).getMessage();
    }

    private static boolean arrived(SrtReceiver receiver) {
        try {
            // Both an aac and an h264 stream have reached the receiver; a failed read becomes an
            // AssertionError so the check fits a plain condition.
            return receiver.codecs().equals(Set.of("aac", "h264"));
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    private AlertDialog sonyForm() {
        Ui.click(app.get(), "Kamera · ");
        Ui.pick("Sony PC Remote (Wi-Fi)");
        return Ui.latest();
    }

    /** Types the address and login, presses "Vælg" and returns the field numbered {@code field}. */
    private static EditText choose(AlertDialog form, String address, String username, String password, int field) {
        Ui.field(form, 0).setText(address);
        Ui.field(form, 1).setText(username);
        Ui.field(form, 2).setText(password);
        Ui.press(form, AlertDialog.BUTTON_POSITIVE);
        // Returns the field to check for an error, or the address field when the caller only
        // waits.
        return Ui.field(form, field);
    }

    private void approve(AlertDialog form, String address, String username, String password, String title) throws Exception {
        choose(form, address, username, password, 0);
        // A new dialog means the fingerprint was fetched and the question is shown.
        Ui.await(() -> Ui.latest() != form);
        AlertDialog question = Ui.latest();
        assertEquals(title, shadowOf(question).getTitle().toString());
        // The question must end with the fingerprint after a blank line before the positive button
        // accepts it.
        assertTrue(shadowOf(question).getMessage().toString().endsWith("\n\n" + camera.fingerprint));
        Ui.press(question, AlertDialog.BUTTON_POSITIVE);
    }
}
