package dk.selrelin.mediepartisan;

import static dk.selrelin.mediepartisan.Ui.await;
import static dk.selrelin.mediepartisan.Ui.field;
import static dk.selrelin.mediepartisan.Ui.idle;
import static dk.selrelin.mediepartisan.Ui.items;
import static dk.selrelin.mediepartisan.Ui.latest;
import static dk.selrelin.mediepartisan.Ui.pick;
import static dk.selrelin.mediepartisan.Ui.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import dk.selrelin.mediepartisan.host.Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The profile jobs as a user does them in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        Host.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void createsEditsPicksAndDeletesProfilesKeptEncrypted() {
        click("Opret profil");
        pick("SRT");
        AlertDialog editor = latest();
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Giv profilen et navn", field(editor, 0).getError());
        field(editor, 0).setText("Studie");
        field(editor, 1).setText("srt://example.net");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Indsæt et gyldigt SRT-link med port", field(editor, 1).getError());
        field(editor, 1).setText("srt://127.0.0.1:9000?latency=200");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertFalse(editor.isShowing());
        assertNotNull(Ui.text(activity, "Studie · SRT"));

        click("Administrer profiler");
        pick("Ny NDI-profil");
        field(latest(), 0).setText("Kamera 1");
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        click("Administrer profiler");
        pick("Ny VDO.Ninja-profil");
        editor = latest();
        field(editor, 0).setText("Net");
        field(editor, 1).setText("kort");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Brug 8–128 tegn: A–Z, 0–9, bindestreg eller understreg",
                field(editor, 1).getError());
        field(editor, 1).setText("hemmelig-noegle-123");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertFalse(editor.isShowing());

        // Edit the SRT profile, pick it, then delete the NDI one.
        click("Administrer profiler");
        pick("Studie · SRT");
        field(latest(), 0).setText("Studie A");
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        click("Net · VDO.Ninja");
        pick("Studie A");
        click("Administrer profiler");
        pick("Kamera 1 · NDI");
        press(latest(), AlertDialog.BUTTON_NEUTRAL);
        press(latest(), AlertDialog.BUTTON_POSITIVE);

        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("profiles", 0).getString("encrypted_profiles_v1", "");
        assertFalse(stored.isEmpty() || stored.contains("Studie"));
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click("Administrer profiler");
        List<String> items = items(latest());
        assertEquals(List.of("Studie A · SRT", "Net · VDO.Ninja"), items.subList(4, items.size()));
        assertNotNull(Ui.text(activity, "Studie A · SRT"));
    }

    @Test
    public void exportsImportsAndSharesAProfileFile() throws Exception {
        click("Opret profil");
        pick("SRT");
        field(latest(), 0).setText("Studie");
        field(latest(), 1).setText("srt://127.0.0.1:9000");
        press(latest(), AlertDialog.BUTTON_POSITIVE);

        // The system's document picker answers with a content Uri for this file.
        File file = File.createTempFile("profil", ".json");
        Uri picked = Uri.parse("content://documents/profil.json");
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(picked, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        exportOptions();
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        answer(Intent.ACTION_CREATE_DOCUMENT, picked);
        await(() -> "Profilen er eksporteret".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Files.readString(file.toPath()).contains("127.0.0.1:9000"));

        click("Administrer profiler");
        pick("Importér profilfil");
        answer(Intent.ACTION_OPEN_DOCUMENT, picked);
        await(() -> latest().isShowing() && latest().getButton(AlertDialog.BUTTON_NEUTRAL)
                .getText().equals("Erstat"));
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        click("Administrer profiler");
        assertTrue(items(latest()).contains("Studie (2) · SRT"));
        latest().dismiss();

        Files.writeString(file.toPath(), "{\"format\":\"andet\"}");
        click("Administrer profiler");
        pick("Importér profilfil");
        answer(Intent.ACTION_OPEN_DOCUMENT, picked);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Profilfilen kunne ikke importeres"));

        exportOptions();
        press(latest(), AlertDialog.BUTTON_NEUTRAL);
        Intent share = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("dk.selrelin.mediepartisan.profileshare", uri.getAuthority());
        ProfileStore.Profile shared = ProfileFile.decode(
                activity.getContentResolver().openInputStream(uri));
        assertEquals("srt://127.0.0.1:9000", shared.destination);
    }

    private void click(String text) {
        Ui.click(activity, text);
    }

    private void exportOptions() {
        click("Administrer profiler");
        pick("Studie · SRT");
        click("Eksportér eller del profil");
    }

    private void answer(String action, Uri uri) {
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, MainActivity.RESULT_OK,
                new Intent().setData(uri));
    }
}
