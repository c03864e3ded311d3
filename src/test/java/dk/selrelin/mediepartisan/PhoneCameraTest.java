package dk.selrelin.mediepartisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.selrelin.mediepartisan.host.Host;
import dk.selrelin.mediepartisan.host.PhoneCameras;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The phone's cameras and microphone, chosen, shown and sent over SRT from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCameraTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.install();
        // The user has allowed the camera and the microphone before.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsTheBackCameraWithTheMicrophoneAndStops() {
        click("Kamera · ");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) labels.add(list.getItemAtPosition(i).toString());
        assertEquals(List.of("Canon 60D (USB)", "Telefonens bagkamera · 0", "Telefonens frontkamera · 1",
                "USB / HDMI-capture · ingen adapter fundet", "Sony PC Remote (Wi-Fi)"), labels);
        shadowOf(list).performItemClick(1);
        await(text("Klar til at åbne Telefonens bagkamera · 0"::equals), 1_000);

        click("Vis kamera");
        // The back sensor is turned 90 degrees: its 1280 × 720 pictures stand upright, turned
        // clockwise, so the picture's darkest corner (top left) is now at the top right.
        Bitmap frame = previewFrame();
        assertEquals(720, frame.getWidth());
        assertEquals(1280, frame.getHeight());
        assertTrue(brightness(frame, 715, 5) < brightness(frame, 5, 5));
        await(text(t -> t.matches("720 × 1280 · \\d+\\.\\d billeder/s")), 5_000);
        await(text("Lydprøve · Telefonmikrofon · -12 dBFS"::equals), 5_000);

        click("Stop");
        await(text("Kamera stoppet"::equals), 5_000);
    }

    @Test
    public void sendsCameraAndMicrophoneOverSrtAndStops() throws Exception {
        try (SrtReceiver receiver = new SrtReceiver()) {
            createSrtProfile(receiver.destination());
            pickCamera(1);
            click("Start");
            await(text("Sender billede og lyd via SRT"::equals), 20_000);
            await(text(t -> t.matches("SRT · \\d+\\.\\d kodede billeder/s")), 10_000);
            // ffprobe lists the streams once more under the MPEG-TS program.
            poll(() -> receiver.codecs().containsAll(List.of("h264", "aac")), 10_000);

            click("Stop");
            await(text("Kamera stoppet"::equals), 10_000);
            poll(() -> ProcessHandle.current().descendants().noneMatch(process -> {
                String command = process.info().commandLine().orElse("");
                return command.contains("ffmpeg") && !command.contains("mode=listener");
            }), 10_000);
        }
    }

    @Test
    public void sendingEndsWhenNoSrtReceiverAnswers() throws Exception {
        int port;
        try (DatagramSocket unused = new DatagramSocket(0)) {
            port = unused.getLocalPort();
        }
        createSrtProfile("srt://127.0.0.1:" + port);
        pickCamera(1);
        click("Start");
        await(text(t -> t.contains("SRT-forbindelsen blev afsluttet. Kontrollér adressen og modtageren.")), 30_000);
    }

    @Test
    public void previewEndsEightSecondsAfterTheFrontCameraStopsSending() {
        pickCamera(2);
        click("Vis kamera");
        // The front sensor is turned 270 degrees, so the darkest corner ends at the bottom left.
        Bitmap frame = previewFrame();
        assertEquals(720, frame.getWidth());
        assertTrue(brightness(frame, 5, 1275) < brightness(frame, 5, 5));

        PhoneCameras.stopSending();
        long stopped = System.currentTimeMillis();
        await(text("Kameraet leverer ingen billeder"::equals), 15_000);
        // Eight seconds from the last picture, which came a frame or so before the stop.
        assertTrue(System.currentTimeMillis() - stopped >= 7_500);
    }

    private void pickCamera(int item) {
        click("Kamera · ");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    }

    /** "Opret profil", type SRT, name and link typed, "Gem". */
    private void createSrtProfile(String link) {
        click("Opret profil");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = editor.getWindow().getDecorView();
        search(form, EditText.class, field -> "Profilnavn".contentEquals(field.getHint())).setText("Studie");
        search(form, EditText.class, field -> field.getHint().toString().startsWith("Fuldt SRT-link"))
                .setText(link);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(text("Studie · SRT"::equals), 1_000);
    }

    private Bitmap previewFrame() {
        ImageView preview = await(ImageView.class, view -> view.getDrawable() instanceof BitmapDrawable, 10_000);
        return ((BitmapDrawable) preview.getDrawable()).getBitmap();
    }

    private static int brightness(Bitmap frame, int x, int y) {
        int color = frame.getPixel(x, y);
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    private void click(String label) {
        Button button = await(Button.class, view -> view.getText().toString().startsWith(label), 10_000);
        assertTrue(label + " er slået fra", button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Predicate<TextView> text(Predicate<String> test) {
        return view -> test.test(view.getText().toString());
    }

    private void await(Predicate<TextView> test, long millis) {
        await(TextView.class, test, millis);
    }

    /** Idles the main looper until a view of the activity passes the test. */
    private <T extends View> T await(Class<T> type, Predicate<T> test, long millis) {
        AtomicReference<T> found = new AtomicReference<>();
        poll(() -> {
            found.set(search(activity.getWindow().getDecorView(), type, test));
            return found.get() != null;
        }, millis);
        return found.get();
    }

    private void poll(Callable<Boolean> condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > deadline) throw new AssertionError("Ikke nået; skærmen viser " + texts());
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static <T extends View> T search(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = search(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        search(activity.getWindow().getDecorView(), TextView.class, view -> !texts.add(view.getText().toString()));
        return texts;
    }
}
