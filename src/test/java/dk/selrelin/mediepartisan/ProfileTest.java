package dk.selrelin.mediepartisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.selrelin.mediepartisan.host.Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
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
        save(editor);
        assertEquals("Giv profilen et navn", field(editor, 0).getError());
        field(editor, 0).setText("Studie");
        field(editor, 1).setText("srt://example.net");
        save(editor);
        assertEquals("Indsæt et gyldigt SRT-link med port", field(editor, 1).getError());
        field(editor, 1).setText("srt://127.0.0.1:9000?latency=200");
        save(editor);
        assertFalse(editor.isShowing());
        assertNotNull(find(activity.getWindow().getDecorView(), "Studie · SRT"));

        click("Administrer profiler");
        pick("Ny NDI-profil");
        field(latest(), 0).setText("Kamera 1");
        save(latest());
        click("Administrer profiler");
        pick("Ny VDO.Ninja-profil");
        editor = latest();
        field(editor, 0).setText("Net");
        field(editor, 1).setText("kort");
        save(editor);
        assertEquals("Brug 8–128 tegn: A–Z, 0–9, bindestreg eller understreg",
                field(editor, 1).getError());
        field(editor, 1).setText("hemmelig-noegle-123");
        save(editor);
        assertFalse(editor.isShowing());

        // Edit the SRT profile, pick it, then delete the NDI one.
        click("Administrer profiler");
        pick("Studie · SRT");
        field(latest(), 0).setText("Studie A");
        save(latest());
        click("Net · VDO.Ninja");
        pick("Studie A");
        click("Administrer profiler");
        pick("Kamera 1 · NDI");
        latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("profiles", 0).getString("encrypted_profiles_v1", "");
        assertFalse(stored.isEmpty() || stored.contains("Studie"));
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click("Administrer profiler");
        List<String> items = items(latest());
        assertEquals(List.of("Studie A · SRT", "Net · VDO.Ninja"), items.subList(4, items.size()));
        assertNotNull(find(activity.getWindow().getDecorView(), "Studie A · SRT"));
    }

    @Test
    public void exportsImportsAndSharesAProfileFile() throws Exception {
        click("Opret profil");
        pick("SRT");
        field(latest(), 0).setText("Studie");
        field(latest(), 1).setText("srt://127.0.0.1:9000");
        save(latest());

        // The system's document picker answers with a content Uri for this file.
        File file = File.createTempFile("profil", ".json");
        Uri picked = Uri.parse("content://documents/profil.json");
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(picked,
                () -> uncheck(() -> new FileOutputStream(file)));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked,
                () -> uncheck(() -> new FileInputStream(file)));
        exportOptions();
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answer(Intent.ACTION_CREATE_DOCUMENT, picked);
        await(() -> "Profilen er eksporteret".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Files.readString(file.toPath()).contains("127.0.0.1:9000"));

        click("Administrer profiler");
        pick("Importér profilfil");
        answer(Intent.ACTION_OPEN_DOCUMENT, picked);
        await(() -> latest() != null && latest().isShowing()
                && latest().getButton(AlertDialog.BUTTON_NEUTRAL).getText().equals("Erstat"));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click("Administrer profiler");
        assertTrue(items(latest()).contains("Studie (2) · SRT"));
        latest().dismiss();

        Files.writeString(file.toPath(), "{\"format\":\"andet\"}");
        click("Administrer profiler");
        pick("Importér profilfil");
        answer(Intent.ACTION_OPEN_DOCUMENT, picked);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Profilfilen kunne ikke importeres"));

        exportOptions();
        latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("dk.selrelin.mediepartisan.profileshare", uri.getAuthority());
        ProfileStore.Profile shared = ProfileFile.decode(
                activity.getContentResolver().openInputStream(uri));
        assertEquals("srt://127.0.0.1:9000", shared.destination);
    }

    private void exportOptions() {
        click("Administrer profiler");
        pick("Studie · SRT");
        click("Eksportér eller del profil");
    }

    private void answer(String action, Uri uri) {
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, MainActivity.RESULT_OK,
                new Intent().setData(uri));
    }

    private interface Opener<T> {
        T open() throws Exception;
    }

    private static <T> T uncheck(Opener<T> opener) {
        try {
            return opener.open();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), condition.getAsBoolean());
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
        return items;
    }

    private static void pick(String item) {
        AlertDialog dialog = latest();
        int index = items(dialog).indexOf(item);
        assertTrue(item + " in " + items(dialog), index >= 0);
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    private static void save(AlertDialog editor) {
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void click(String text) {
        AlertDialog dialog = latest();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        View button = find(root, text);
        assertNotNull(text, button);
        button.performClick();
        idle();
    }

    private static EditText field(AlertDialog dialog, int index) {
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        return fields.get(index);
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText && view.isShown()) fields.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    private static View find(View view, String text) {
        if (view instanceof Button && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
