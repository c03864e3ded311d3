/*
 * Drives MainActivity through the Ui helpers, with Host installed and camera and microphone
 * allowed before launch, then checks the status lines and preview. Pictures are checked by
 * comparing the summed brightness of corner pixels, which tells how the sensor's picture was
 * turned. SRT sending is checked against an SrtReceiver. A UDP port that was bound and then
 * released gives an address where nothing answers.
 */
package dk.selrelin.mediepartisan;

import static dk.selrelin.mediepartisan.Ui.await;
import static dk.selrelin.mediepartisan.Ui.items;
import static dk.selrelin.mediepartisan.Ui.latest;
import static dk.selrelin.mediepartisan.Ui.pick;
import static dk.selrelin.mediepartisan.Ui.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import dk.selrelin.mediepartisan.host.Host;
import dk.selrelin.mediepartisan.host.PhoneCameras;

import java.net.DatagramSocket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's cameras and microphone, chosen, shown and sent over SRT from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCameraTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.install();
        Ui.allowCameraAndMicrophone();
        // Permission comes before launch, so MainActivity starts with camera and microphone
        // allowed.
        activity = Ui.launch();
    }

    @Test
    public void showsTheBackCameraWithTheMicrophoneAndStops() {
        click("Kamera · ");
        // The camera menu lists five inputs in this order; the phone cameras carry their numbers 0
        // and 1.
        assertEquals(List.of("Canon 60D (USB)", "Telefonens bagkamera · 0", "Telefonens frontkamera · 1",
                "USB / HDMI-capture · ingen adapter fundet", "Sony PC Remote (Wi-Fi)"), items(latest()));
        pick("Telefonens bagkamera · 0");
        // Selecting a camera only prepares it; nothing is shown until Vis kamera is clicked.
        await(activity, "Klar til at åbne Telefonens bagkamera · 0"::equals, 1_000);

        click("Vis kamera");
        // The back sensor is turned 90 degrees: its 1280 × 720 pictures stand upright, turned
        // clockwise, so the picture's darkest corner (top left) is now at the top right.
        Bitmap frame = previewFrame();
        // Width and height are swapped from the sensor's 1280 × 720 because the picture is turned.
        assertEquals(720, frame.getWidth());
        assertEquals(1280, frame.getHeight());
        assertTrue(brightness(frame, 715, 5) < brightness(frame, 5, 5));
        // The status line reports the upright size and a rate with one decimal.
        await(activity, t -> t.matches("720 × 1280 · \\d+\\.\\d billeder/s"), 5_000);
        await(activity, "Lydprøve · Telefonmikrofon · -12 dBFS"::equals, 5_000);

        click("Stop");
        await(activity, "Kamera stoppet"::equals, 5_000);
    }

    @Test
    public void sendsCameraAndMicrophoneOverSrtAndStops() throws Exception {
        try (SrtReceiver receiver = new SrtReceiver()) {
            Ui.srtProfile(activity, "Studie", receiver.destination());
            pickCamera("Telefonens bagkamera");
            click("Start");
            await(activity, "Sender billede og lyd via SRT"::equals, 20_000);
            await(activity, t -> t.matches("SRT · \\d+\\.\\d kodede billeder/s"), 10_000);
            // The receiver must see both an h264 and an aac stream within ten seconds.
            poll(() -> receiver.codecs().containsAll(List.of("h264", "aac")), 10_000);

            click("Stop");
            await(activity, "Kamera stoppet"::equals, 10_000);
            // After Stop, the encoder count reported by SrtReceiver drops to zero.
            poll(() -> SrtReceiver.encoders() == 0, 10_000);
        }
    }

    @Test
    public void sendingEndsWhenNoSrtReceiverAnswers() throws Exception {
        int port;
        // Binding port 0 gets a free UDP port, and closing the socket leaves nothing listening
        // there, so no SRT handshake is answered.
        try (DatagramSocket unused = new DatagramSocket(0)) {
            port = unused.getLocalPort();
        }
        Ui.srtProfile(activity, "Studie", "srt://127.0.0.1:" + port);
        pickCamera("Telefonens bagkamera");
        click("Start");
        await(activity, t -> t.contains(
                "SRT-forbindelsen blev afsluttet. Kontrollér adressen og modtageren."), 30_000);
    }

    @Test
    public void previewEndsEightSecondsAfterTheFrontCameraStopsSending() {
        pickCamera("Telefonens frontkamera");
        click("Vis kamera");
        // The front sensor is turned 270 degrees, so the darkest corner ends at the bottom left.
        Bitmap frame = previewFrame();
        assertEquals(720, frame.getWidth());
        // (5, 1275) is the bottom left corner of the 720 × 1280 picture.
        assertTrue(brightness(frame, 5, 1275) < brightness(frame, 5, 5));

        // Stops the host cameras delivering pictures while the preview stays open.
        PhoneCameras.stopSending();
        long stopped = System.currentTimeMillis();
        await(activity, "Kameraet leverer ingen billeder"::equals, 15_000);
        // Eight seconds from the last picture, which came a frame or so before the stop.
        assertTrue(System.currentTimeMillis() - stopped >= 7_500);
    }

    private void pickCamera(String camera) {
        click("Kamera · ");
        pick(camera);
    }

    private Bitmap previewFrame() {
        // Waits up to ten seconds for an ImageView whose drawable is a bitmap, which happens once
        // a preview picture has arrived.
        ImageView preview = await(activity, ImageView.class,
                view -> view.getDrawable() instanceof BitmapDrawable, 10_000);
        return ((BitmapDrawable) preview.getDrawable()).getBitmap();
    }

    private static int brightness(Bitmap frame, int x, int y) {
        // Sum of red, green and blue, from 0 to 765; the tests only compare pixels with each
        // other.
        int color = frame.getPixel(x, y);
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    private void click(String label) {
        Ui.click(activity, label);
    }
}
