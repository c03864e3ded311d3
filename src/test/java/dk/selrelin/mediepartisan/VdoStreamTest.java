/*
 * Drives a VDO.Ninja profile through MainActivity under Robolectric. The Recorder shadow keeps
 * every script the app hands the WebView instead of running it. The tests then play the page's
 * part: they call onPageFinished themselves, answer through the App JavaScript interface, and
 * invoke the recorded callbacks. A broadcast is seen as a second child of the content root, which
 * is the WebView, and it ends when the root is back to one child. Each test builds a fresh
 * activity in setUp and pauses and stops it in leave.
 */
package dk.selrelin.mediepartisan;

import static dk.selrelin.mediepartisan.Ui.await;
import static dk.selrelin.mediepartisan.Ui.field;
import static dk.selrelin.mediepartisan.Ui.latest;
import static dk.selrelin.mediepartisan.Ui.pick;
import static dk.selrelin.mediepartisan.Ui.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.selrelin.mediepartisan.host.Host;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** VDO.Ninja sending from MainActivity, followed in VdoStream: the WebView runs no JavaScript. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VdoStreamTest.Recorder.class)
public class VdoStreamTest {
    /**
     * Host from which the app's WebViewClient serves local files; requests outside it are not
     * intercepted.
     */
    private static final String ASSETS = "https://appassets.androidplatform.net/";
    private static final String PAGE = ASSETS + "vdo-publisher.html";
    /**
     * The profile's key, typed into the editor: "ab-cd-" and 60 digits, 66 characters in all.
     */
    private static final String TOKEN = "ab-cd-" + "0123456789".repeat(6);
    /**
     * The stream name both the viewer link and the start call must carry: "medie_ab_cd_" and 46
     * digits.
     */
    private static final String STREAM = "medie_ab_cd_" + "0123456789".repeat(4) + "012345";
    /**
     * Compared literally with the recorded scripts, so any change to the app's stop call must be
     * mirrored here.
     */
    private static final String STOP = "typeof stop === 'function' && stop()";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup root;

    /** Keeps every script the app has the WebView run, and its callback, in place of running it. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        /**
         * Kept in call order, so scripts.get(0) is the first script the app ran.
         */
        final List<String> scripts = new ArrayList<>();
        /**
         * Only non-null callbacks are kept, so an index here need not match an index in scripts.
         */
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            if (callback != null) callbacks.add(callback);
        }

        /**
         * Counts by prefix: "frame(" counts every frame call, while "frame('/9j/" counts only
         * those whose argument opens like a base64 JPEG.
         */
        long count(String call) {
            return scripts.stream().filter(script -> script.startsWith(call)).count();
        }
    }

    @Before
    public void setUp() {
        Host.install();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The controller is kept so that leave can pause and stop the same activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The first child of the content view; the tests judge that the WebView was added or
        // removed by its child count.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Leaving the app stops any capture a failed test left running. */
    @After
    public void leave() {
        // Pause comes before stop, as Android orders the lifecycle.
        controller.pause().stop();
    }

    @Test
    public void sendsThroughThePublisherPage() throws Exception {
        // The editor stays open and unsaved, so the viewer link is copied from the profile being
        // edited.
        AlertDialog editor = newProfile();
        Ui.click(activity, "Kopiér seerlink");
        assertEquals("https://vdo.ninja/alpha/?view=" + STREAM + "&password=" + TOKEN
                + "&wss2=apibackup.vdo.ninja&stereo=1&autostart=1", activity
                .getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        WebView web = start(editor);
        // The WebView is laid out at 1×1 pixels.
        assertEquals(List.of(1, 1),
                List.of(web.getLayoutParams().width, web.getLayoutParams().height));
        Recorder page = (Recorder) shadowOf(web);
        WebViewClient client = page.getWebViewClient();
        // The shadow loads nothing; it only records the URL the app asked for.
        assertEquals(PAGE, page.getLastLoadedUrl());
        // Paths are relative to the working directory. Each file is compared byte for byte with
        // what the client serves under the same file name on the asset host.
        for (String asset : List.of("src/main/assets/vdo-publisher.html",
                "stubs/vdo/vdoninja-sdk.js")) {
            assertArrayEquals(Files.readAllBytes(Path.of(asset)), client.shouldInterceptRequest(web,
                    request(ASSETS + Path.of(asset).getFileName())).getData().readAllBytes());
        }
        // A null answer leaves the request to the WebView itself, so pages on vdo.ninja are not
        // served locally.
        assertNull(client.shouldInterceptRequest(web, request("https://vdo.ninja/alpha/")));

        // Called by hand because the shadow never finishes a load; only after it may the start
        // call appear as the first script.
        client.onPageFinished(web, PAGE);
        assertEquals("start(\"" + TOKEN + "\",\"" + STREAM + "\",false,false,1500)",
                page.scripts.get(0));
        // Until the page answers, one JPEG frame and five sample batches go out, however long
        // the camera and the microphone run.
        await(() -> page.count("frame('/9j/") == 1 && page.count("samples('") == 5);
        // About one second of real time with the looper running. Counts of 1 and 5 after it show
        // the app holds further output until the page answers.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            Ui.idle();
        }
        assertEquals(List.of(1L, 5L), List.of(page.count("frame("), page.count("samples(")));
        // The page has drawn the frame and played the batches.
        VdoStream app = (VdoStream) page.getJavascriptInterface("App");
        // The App interface is the VdoStream object itself, so the test calls its frameDone
        // directly. Calling every recorded callback with null stands for the batches having
        // played; together these release one more frame and five more batches.
        app.frameDone();
        for (ValueCallback<String> played : page.callbacks) played.onReceiveValue(null);
        await(() -> page.count("frame(") == 2 && page.count("samples(") == 10);

        // Stop leads to the STOP script, and the WebView is removed only after the page reports
        // stopped through App.
        Ui.click(activity, "Stop");
        await(() -> page.scripts.contains(STOP));
        app.stopped();
        Ui.idle();
        assertEquals(1, root.getChildCount());
    }

    @Test
    public void aPageThatNeverLoadsEndsTheBroadcast() throws Exception {
        // onPageFinished is never called here, so the page never gets its start call.
        Recorder page = (Recorder) shadowOf(start(newProfile()));
        // Two steps, each shorter than the 8 s the camera may go without a frame.
        for (int i = 0; i < 2; i++) {
            // Ten seconds of looper time pass in all; the real sleeps give other threads time to
            // react between the steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(100);
        }
        await(() -> Ui.text(activity,
                "Udsendelsen er stoppet · VDO.Ninja: afsenderen fik timeout") != null);
        // The only script run was the stop call, since start needs a finished page.
        assertEquals(List.of(STOP), page.scripts);
        // The page never calls App.stopped, so the WebView goes after three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, root.getChildCount());
    }

    /**
     * Returns the editor still open, so a caller can copy the viewer link before saving it.
     */
    private AlertDialog newProfile() {
        Ui.click(activity, "Opret profil");
        pick("VDO.Ninja");
        field(latest(), 0).setText("Kirken");
        field(latest(), 1).setText(TOKEN);
        return latest();
    }

    /** Saves the profile, picks the phone's back camera and presses Start. */
    private WebView start(AlertDialog editor) throws Exception {
        // Saving closes the editor; the new profile then becomes the one Start sends with.
        press(editor, AlertDialog.BUTTON_POSITIVE);
        Ui.click(activity, "Kamera · ");
        pick("Telefonens bagkamera");
        Ui.click(activity, "Start");
        // Start is complete once the WebView has been added as the root's second child.
        await(() -> root.getChildCount() == 2);
        return (WebView) root.getChildAt(1);
    }

    /**
     * Every method of the proxy returns the parsed Uri, so it serves only callers that read
     * getUrl.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(VdoStreamTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
