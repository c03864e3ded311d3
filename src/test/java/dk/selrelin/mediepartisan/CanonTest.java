/*
 * Drives MainActivity through the Ui helpers as a user would, with or without a CanonCamera
 * attached. Each test finds the status line, clicks by visible text and polls status or receiver
 * state for up to 30 seconds. Stopping is checked on the camera, whose viewfinder and session must
 * close, and on the SRT side, where encoders must be released before the next pass.
 */
package dk.selrelin.mediepartisan;

import static dk.selrelin.mediepartisan.Ui.field;
import static dk.selrelin.mediepartisan.Ui.latest;
import static dk.selrelin.mediepartisan.Ui.pick;
import static dk.selrelin.mediepartisan.Ui.poll;
import static dk.selrelin.mediepartisan.Ui.press;
import static dk.selrelin.mediepartisan.Ui.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import dk.selrelin.mediepartisan.host.CanonCamera;
import dk.selrelin.mediepartisan.host.Host;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** "Vis kamera", "Start" and "Stop" with the Canon 60D stand-in, as a user drives MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CanonTest {
    private MainActivity activity;
    private View screen;
    /** The status line is the first text on the screen. */
    private TextView status;

    @Before
    public void setUp() {
        Host.install();
    }

    private void open() {
        // Tests attach the camera, if any, before this so MainActivity starts with it present.
        activity = Ui.launch();
        screen = activity.getWindow().getDecorView();
        status = search(screen, TextView.class, view -> true);
    }

    @Test
    public void previewShowsLiveViewAndStopClosesTheCamera() {
        CanonCamera camera = CanonCamera.attach();
        open();
        click("Vis kamera");
        assertEquals("Åbner Canon Live View…", status.getText().toString());
        // The user turns the microphone down; the preview runs without sound.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denies the last permission request, as a user refusing the microphone would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The status shows the 704 × 468 live view size and a frame rate with one decimal, written
        // with a point or a comma.
        poll(() -> status.getText().toString().matches("704 × 468 · \\d+[.,]\\d billeder/s"), 30_000);
        ImageView preview = search(screen, ImageView.class, view -> true);
        Bitmap first = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // A changed bitmap shows frames keep arriving after the first one.
        poll(() -> !((BitmapDrawable) preview.getDrawable()).getBitmap().sameAs(first), 30_000);
        assertTrue(camera.viewfinderOn() && camera.sessionOpen());
        click("Stop");
        poll(() -> status.getText().toString().equals("Kamera stoppet"), 30_000);
        // These checks follow the status change, so the viewfinder and session must already be
        // closed when "Kamera stoppet" shows.
        assertFalse(camera.viewfinderOn());
        assertFalse(camera.sessionOpen());
    }

    @Test
    public void visKameraWithoutCanon() {
        open();
        click("Vis kamera");
        // With no camera attached, the message is set right away, without polling.
        assertEquals("Canon 60D blev ikke fundet. Kontrollér USB-kabel og OTG.",
                status.getText().toString());
    }

    @Test
    public void canonSoundGoesOutOverSrtInH264AndHevc() throws Exception {
        CanonCamera.attach();
        open();
        TextView sound = Ui.text(activity, "Sendelyd · afventer start");
        // Runs the same flow twice, H.264 then HEVC, each time with its own receiver and a new
        // profile.
        for (boolean hevc : new boolean[] {false, true}) {
            try (SrtReceiver receiver = new SrtReceiver()) {
                addSrtProfile(hevc ? "HEVC" : "AVC", receiver.destination(), hevc);
                click("Start");
                Set<String> codecs = Set.of(hevc ? "hevc" : "h264", "aac");
                // Waits until the receiver has seen exactly one video codec plus AAC.
                poll(() -> Set.copyOf(receiver.codecs()).equals(codecs), 30_000);
                poll(() -> sound.getText().toString()
                        .startsWith("Sendelyd · Canon stereo · V "), 30_000);
                click("Stop");
                // Both encoders must be released and the camera stopped before the next pass
                // begins.
                poll(() -> SrtReceiver.encoders() == 0 && !SrtStream.isEncoderActive()
                        && status.getText().toString().equals("Kamera stoppet"), 30_000);
            }
        }
    }

    /** A new SRT profile using the Canon microphone, made in the editor; it becomes current. */
    private void addSrtProfile(String name, String destination, boolean hevc) {
        click("Administrer profiler");
        pick("Ny SRT-profil");
        AlertDialog editor = latest();
        field(editor, 0).setText(name);
        field(editor, 1).setText(destination);
        // Position 1 of the editor's first spinner picks HEVC and position 0 picks AVC.
        search(editor.getWindow().getDecorView(), Spinner.class, view -> true)
                .setSelection(hevc ? 1 : 0);
        click("Avanceret");
        click("Brug Canon-mikrofon (kræver kompatibel firmware)");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        // A closed dialog means the editor accepted the profile.
        assertFalse(editor.isShowing());
    }

    private void click(String text) {
        Ui.click(activity, text);
    }
}
