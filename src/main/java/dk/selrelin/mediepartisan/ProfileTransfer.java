/*
 * Drives three flows: importing a profile from a picked document, exporting one to a created
 * document, and sharing one through ProfileShareProvider. The activity must forward its results to
 * onResult, and call savePending and restorePending around recreation so a pending export
 * survives. File I/O runs on a background thread. Import then returns to the UI thread for a
 * confirmation dialog, and applyImport writes the new list through the save callback. The current
 * profiles are fetched through the state supplier at each use rather than kept.
 */
package dk.selrelin.mediepartisan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/** Handles the visible profile import/export flows. */
final class ProfileTransfer {
    /**
     * These are the request codes for the pickers. onResult handles only these two and returns
     * false for any other, so the activity can route other results elsewhere.
     */
    private static final int IMPORT = 30;
    private static final int EXPORT = 31;
    private static final String PENDING_NAME = "profile-export-name";
    private static final String PENDING_OUTPUT = "profile-export-output";

    private final Activity activity;
    private final Supplier<ProfileStore.State> state;
    private final BiFunction<List<ProfileStore.Profile>, Integer, Boolean> save;
    /**
     * Holds the profile chosen for export while the document picker is open. onResult clears it,
     * and restorePending rebuilds it after recreation.
     */
    private ProfileStore.Profile exporting;

    ProfileTransfer(Activity activity, Supplier<ProfileStore.State> state,
            BiFunction<List<ProfileStore.Profile>, Integer, Boolean> save) {
        this.activity = activity;
        this.state = state;
        this.save = save;
    }

    void pickImport() {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*");
        activity.startActivityForResult(picker, IMPORT);
    }

    void openExportOptions(ProfileStore.Profile profile) {
        // The warning depends on the output type: for SRT and VDO.Ninja, the file carries the
        // connection link or stream key in plain text.
        String warning = profile.output == ProfileStore.Output.NDI
            ? "Filen indeholder profilens NDI-navn og indstillinger."
            : "Profilfilen indeholder forbindelseslinket eller streamnøglen i klartekst.";
        new AlertDialog.Builder(activity)
            .setTitle("Eksportér eller del profil")
            .setMessage(warning)
            .setPositiveButton("Gem fil", (dialog, which) -> pickExport(profile))
            .setNeutralButton("Del profil", (dialog, which) -> share(profile))
            .setNegativeButton("Annuller", null)
            .show();
    }

    private void pickExport(ProfileStore.Profile profile) {
        exporting = profile;
        Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(ProfileFile.MIME_TYPE)
            .putExtra(Intent.EXTRA_TITLE, ProfileFile.FILENAME);
        activity.startActivityForResult(picker, EXPORT);
    }

    private void share(ProfileStore.Profile profile) {
        try {
            // The profile is encoded and written to the cache before the chooser opens, so the
            // chooser receives only a content URI.
            Uri uri = ProfileShareProvider.create(activity, ProfileFile.encode(profile));
            Intent share = new Intent(Intent.ACTION_SEND)
                .setType(ProfileFile.MIME_TYPE)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData also carries the URI, so the read-permission grant covers it when the
            // chooser passes the intent on.
            share.setClipData(ClipData.newRawUri(ProfileFile.FILENAME, uri));
            activity.startActivity(Intent.createChooser(share, "Del profil"));
        } catch (Exception error) {
            toast("Profilen kunne ikke deles");
        }
    }

    /** Returns true when the result belongs to the profile transfer flow. */
    boolean onResult(int request, int result, Intent data) {
        if (request != IMPORT && request != EXPORT) {
            return false;
        }
        // The pending profile is taken and cleared before the result is checked, so a cancelled
        // export leaves no stale profile behind.
        ProfileStore.Profile pending = exporting;
        if (request == EXPORT) {
            exporting = null;
        }
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            return true;
        }
        Uri uri = data.getData();
        // pending is null when restorePending found no matching profile after recreation, for
        // example because the profile was renamed or removed.
        if (request == EXPORT && pending == null) {
            toast("Vælg profilen igen for at eksportere den");
            return true;
        }
        // Content-resolver I/O runs off the UI thread, and toast posts its messages back to that
        // thread.
        new Thread(() -> {
            try {
                if (request == EXPORT) {
                    byte[] encoded = ProfileFile.encode(pending);
                    // Mode "wt" truncates the target, so exporting over a longer existing file
                    // leaves no trailing bytes.
                    try (OutputStream output = activity.getContentResolver()
                        .openOutputStream(uri, "wt")) {
                        if (output == null) {
                            throw new IOException("Output unavailable");
                        }
                        output.write(encoded);
                    }
                    toast("Profilen er eksporteret");
                } else {
                    ProfileStore.Profile imported;
                    try (InputStream input = activity.getContentResolver()
                        .openInputStream(uri)) {
                        imported = ProfileFile.decode(input);
                    }
                    activity.runOnUiThread(() -> {
                        // The activity may have finished while the file was being read; in that
                        // case no dialog is shown.
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            confirmImport(imported);
                        }
                    });
                }
            } catch (Exception error) {
                // Any failure, including an open, read or decode error, produces a single message
                // for each direction.
                toast(request == IMPORT
                    ? "Profilfilen kunne ikke importeres. Vælg en gyldig Mediepartisan-profilfil."
                    : "Profilen kunne ikke eksporteres");
            }
        }, "Profile file").start();
        return true;
    }

    void savePending(Bundle bundle) {
        // When nothing is pending, nothing is written; restorePending then finds no name and
        // leaves exporting null.
        if (exporting == null) {
            return;
        }
        bundle.putString(PENDING_NAME, exporting.name);
        bundle.putString(PENDING_OUTPUT, exporting.output.name());
    }

    void restorePending(Bundle bundle) {
        ProfileStore.State current = state.get();
        // The profile is found again by name and output, because the bundle holds only strings. If
        // the state is not available yet, nothing is restored.
        if (bundle == null || current == null) {
            return;
        }
        String name = bundle.getString(PENDING_NAME);
        String output = bundle.getString(PENDING_OUTPUT);
        for (ProfileStore.Profile profile : current.profiles) {
            // A missing bundle entry gives a null name, which equals never matches, so exporting
            // stays null.
            if (profile.name.equals(name) && profile.output.name().equals(output)) {
                exporting = profile;
                return;
            }
        }
    }

    private void confirmImport(ProfileStore.Profile imported) {
        ProfileStore.State current = state.get();
        if (current == null) {
            toast("Profilerne kunne ikke åbnes");
            return;
        }
        // Duplicates are matched by name, ignoring case, within the same output type. An existing
        // match offers both "save as copy" and "replace".
        int existing = find(current.profiles, imported.name, imported.output);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
            .setTitle("Importér profil")
            .setMessage(imported.name + " · " + imported.output.label)
            .setNegativeButton("Annuller", null);
        if (existing < 0) {
            dialog.setPositiveButton("Importér", (ignored, action) -> applyImport(imported, false));
        } else {
            dialog.setMessage("Der findes allerede en " + imported.output.label
                    + "-profil med navnet “" + imported.name + "”.")
                .setPositiveButton("Gem som kopi", (ignored, action) -> applyImport(imported, false))
                .setNeutralButton("Erstat", (ignored, action) -> applyImport(imported, true));
        }
        dialog.show();
    }

    private void applyImport(ProfileStore.Profile imported, boolean replace) {
        // The state is read again because the list may have changed while the dialog was open, and
        // the duplicate is searched for again in that fresh list.
        ProfileStore.State current = state.get();
        if (current == null) {
            return;
        }
        List<ProfileStore.Profile> updated = new ArrayList<>(current.profiles);
        int existing = find(updated, imported.name, imported.output);
        int selected;
        if (replace && existing >= 0) {
            updated.set(existing, imported);
            selected = existing;
        } else {
            String name = imported.name;
            if (existing >= 0) {
                // Copies are numbered from 2 until no name matches. With "Studie" and "Studie (2)"
                // present, the copy becomes "Studie (3)".
                int copy = 2;
                while (find(updated, name, imported.output) >= 0) {
                    name = imported.name + " (" + copy + ")";
                    copy += 1;
                }
                imported = imported.withName(name);
            }
            updated.add(imported);
            // The imported profile becomes the selected one: at its replaced index, or at the last
            // position when it is added.
            selected = updated.size() - 1;
        }
        // save reports success; when it returns false, no toast is shown here.
        if (save.apply(updated, selected)) {
            toast("Profilen er importeret");
        }
    }

    private static int find(List<ProfileStore.Profile> profiles, String name,
            ProfileStore.Output output) {
        for (int i = 0; i < profiles.size(); i++) {
            ProfileStore.Profile profile = profiles.get(i);
            // A profile's identity is its output type plus its name ignoring case, so an SRT
            // "Studie" and an NDI "Studie" can coexist.
            if (profile.output == output && profile.name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Posts the message to the UI thread, so it can be called from the background worker.
     */
    private void toast(String text) {
        activity.runOnUiThread(() ->
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }
}
