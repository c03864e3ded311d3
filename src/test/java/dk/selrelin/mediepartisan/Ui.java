package dk.selrelin.mediepartisan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app's screens as a user does: finds texts, clicks, picks dialog items, waits. */
final class Ui {
    private Ui() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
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

    /** Clicks the view whose text starts with the given text, in the open dialog or the screen. */
    static void click(Activity activity, String text) {
        AlertDialog dialog = latest();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        View view = text(root, text);
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The shown view whose text starts with the given text. */
    static TextView text(View view, String prefix) {
        if (view instanceof TextView && view.isShown()
                && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    static TextView text(Activity activity, String prefix) {
        return text(activity.getWindow().getDecorView(), prefix);
    }

    /** The index-th shown text field of the dialog. */
    static EditText field(AlertDialog dialog, int index) {
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        return fields.get(index);
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText && view.isShown()) fields.add((EditText) view);
        if (!(view instanceof ViewGroup)) return;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }
}
