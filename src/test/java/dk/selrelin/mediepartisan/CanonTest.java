package dk.selrelin.mediepartisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import dk.selrelin.mediepartisan.host.CanonCamera;
import dk.selrelin.mediepartisan.host.Host;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** "Vis kamera", "Start" and "Stop" with the Canon 60D stand-in, as a user drives MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CanonTest {
    interface Check {
        boolean ok() throws Exception;
    }

    private MainActivity activity;
    private View screen;
    /** The status line is the first text on the screen. */
    private TextView status;

    @Before
    public void setUp() {
        Host.install();
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = activity.getWindow().getDecorView();
        status = find(screen, TextView.class, null);
    }

    @Test
    public void previewShowsLiveViewAndStopClosesTheCamera() throws Exception {
        CanonCamera camera = CanonCamera.attach();
        open();
        click(screen, "Vis kamera");
        assertEquals("Åbner Canon Live View…", status.getText().toString());
        // The user turns the microphone down; the preview runs without sound.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        await(() -> status.getText().toString().matches("1056 × 704 · \\d+[.,]\\d billeder/s"));
        ImageView preview = find(screen, ImageView.class, null);
        Bitmap first = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        await(() -> !((BitmapDrawable) preview.getDrawable()).getBitmap().sameAs(first));
        assertTrue(camera.viewfinderOn() && camera.sessionOpen());
        click(screen, "Stop");
        await(() -> status.getText().toString().equals("Kamera stoppet"));
        assertFalse(camera.viewfinderOn());
        assertFalse(camera.sessionOpen());
    }

    @Test
    public void visKameraWithoutCanon() {
        open();
        click(screen, "Vis kamera");
        assertEquals("Canon 60D blev ikke fundet. Kontrollér USB-kabel og OTG.",
                status.getText().toString());
    }

    @Test
    public void canonSoundGoesOutOverSrtInH264AndHevc() throws Exception {
        CanonCamera.attach();
        open();
        TextView sound = find(screen, TextView.class, "Sendelyd · afventer start");
        for (boolean hevc : new boolean[] {false, true}) {
            try (SrtReceiver receiver = new SrtReceiver()) {
                addSrtProfile(hevc ? "HEVC" : "AVC", receiver.destination(), hevc);
                click(screen, "Start");
                Set<String> codecs = Set.of(hevc ? "hevc" : "h264", "aac");
                await(() -> Set.copyOf(receiver.codecs()).equals(codecs));
                await(() -> sound.getText().toString().startsWith("Sendelyd · Canon stereo · V "));
                click(screen, "Stop");
                await(() -> encoders() == 0 && !SrtStream.isEncoderActive()
                        && status.getText().toString().equals("Kamera stoppet"));
            }
        }
    }

    /** A new SRT profile using the Canon microphone, made in the editor; it becomes current. */
    private void addSrtProfile(String name, String destination, boolean hevc) {
        click(screen, "Administrer profiler");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View form = editor.getWindow().getDecorView();
        find(form, TextView.class, "Profilnavn").setText(name);
        find(form, TextView.class, "Fuldt SRT-link (srt://…)").setText(destination);
        find(form, Spinner.class, null).setSelection(hevc ? 1 : 0);
        click(form, "Avanceret");
        click(form, "Brug Canon-mikrofon (kræver kompatibel firmware)");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(editor.isShowing());
    }

    private static void click(View root, String text) {
        shadowOf(find(root, View.class, text)).checkedPerformClick();
    }

    /** The app's FFmpeg sessions: every ffmpeg but the receiver's listener. */
    private static long encoders() {
        return ProcessHandle.current().descendants()
                .map(process -> process.info().commandLine().orElse(""))
                .filter(line -> line.contains("ffmpeg") && !line.contains("mode=listener"))
                .count();
    }

    /** The first view of the type whose text or hint is text (any, if null), depth first. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || view instanceof TextView
                && (text.equals(String.valueOf(((TextView) view).getText()))
                        || text.equals(String.valueOf(((TextView) view).getHint()))))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    private static void await(Check check) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.ok()) return;
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(50);
        }
    }
}
