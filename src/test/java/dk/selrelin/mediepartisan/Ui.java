package dk.selrelin.mediepartisan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app's screens as a user does: finds texts, clicks, picks dialog items, waits. */
final class Ui {
    private Ui() {}

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The user has allowed the camera and the microphone before. */
    static void allowCameraAndMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        poll(condition::getAsBoolean, 20_000);
    }

    /** Runs the main looper until a view of the activity passes the test, for at most millis. */
    static <T extends View> T await(Activity activity, Class<T> type, Predicate<T> test, long millis) {
        AtomicReference<T> found = new AtomicReference<>();
        poll(() -> {
            found.set(search(activity.getWindow().getDecorView(), type, test));
            return found.get() != null;
        }, millis);
        return found.get();
    }

    /** Runs the main looper until a text of the activity passes the test, for at most millis. */
    static TextView await(Activity activity, Predicate<String> text, long millis) {
        return await(activity, TextView.class, view -> text.test(view.getText().toString()), millis);
    }

    /** Runs the main looper until the condition holds; on timeout fails with the screen's texts. */
    static void poll(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Ikke nået; skærmen viser " + texts());
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The shown texts of every open window, the newest last. */
    private static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            search(window, TextView.class,
                    view -> view.isShown() && !texts.add(view.getText().toString()));
        }
        return texts;
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            items.add(dialog.getListView().getItemAtPosition(i).toString());
        }
        return items;
    }

    /** Picks the item of the latest dialog that starts with the given text. */
    static void pick(String item) {
        AlertDialog dialog = latest();
        List<String> items = items(dialog);
        int index = 0;
        while (index < items.size() && !items.get(index).startsWith(item)) index++;
        assertTrue(item + " in " + items, index < items.size());
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    /** Clicks the enabled view whose text starts with the given text, in the open dialog or screen. */
    static void click(Activity activity, String text) {
        AlertDialog dialog = latest();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        View view = text(root, text);
        assertNotNull(text, view);
        assertTrue(text + " er slået fra", view.isEnabled());
        view.performClick();
        idle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** "Opret profil", type SRT, name and link typed, "Gem": the profile is shown as current. */
    static void srtProfile(Activity activity, String name, String link) {
        click(activity, "Opret profil");
        pick("SRT");
        field(latest(), 0).setText(name);
        field(latest(), 1).setText(link);
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(text(activity, name + " · SRT"));
    }

    /** The first view of the type that passes the test, depth first (a test never met sees all). */
    static <T extends View> T search(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = search(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown view whose text starts with the given text. */
    static TextView text(View view, String prefix) {
        return search(view, TextView.class,
                text -> text.isShown() && text.getText().toString().startsWith(prefix));
    }

    static TextView text(Activity activity, String prefix) {
        return text(activity.getWindow().getDecorView(), prefix);
    }

    /** The index-th shown text field of the dialog. */
    static EditText field(AlertDialog dialog, int index) {
        List<EditText> fields = new ArrayList<>();
        search(dialog.getWindow().getDecorView(), EditText.class,
                field -> field.isShown() && !fields.add(field));
        return fields.get(index);
    }
}
