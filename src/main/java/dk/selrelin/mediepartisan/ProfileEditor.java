/*
 * Builds the profile dialogs: a management list, a type chooser and an editor that validates input
 * and hands a whole new profile list plus a selected index to the save callback. State is read
 * through the supplier when each dialog opens, and that snapshot is what its click handlers copy
 * and modify. Import, export and the pending transfer request kept across activity recreation are
 * delegated to ProfileTransfer, which shares the same state and save callbacks. The mixer flag
 * hides fields and buttons and changes which profile stays selected after an edit.
 */
package dk.selrelin.mediepartisan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/** Profile dialogs and import/export flow. */
final class ProfileEditor {
    private final Activity activity;
    private final Supplier<ProfileStore.State> state;
    /**
     * Receives the complete replacement list and the index to select; the dialogs close only when
     * it returns true.
     */
    private final BiFunction<List<ProfileStore.Profile>, Integer, Boolean> save;
    private final Runnable importRuntimeAction;
    private final boolean mixer;
    private final ProfileTransfer transfer;

    ProfileEditor(Activity activity, Supplier<ProfileStore.State> state,
            BiFunction<List<ProfileStore.Profile>, Integer, Boolean> save,
            Runnable importRuntimeAction, boolean mixer) {
        this.activity = activity;
        this.state = state;
        this.save = save;
        this.importRuntimeAction = importRuntimeAction;
        this.mixer = mixer;
        this.transfer = new ProfileTransfer(activity, state, save);
    }

    void manageProfiles() {
        ProfileStore.State current = state.get();
        ProfileStore.Output[] outputs = ProfileStore.Output.values();
        // Index 0 imports, the next outputs.length entries create one profile per output type, and
        // the rest map to existing profiles in order, so with N output types item N + 1 is profile
        // 0.
        String[] items = new String[current.profiles.size() + outputs.length + 1];
        items[0] = "Importér profilfil";
        for (int i = 0; i < current.profiles.size(); i++) {
            ProfileStore.Profile profile = current.profiles.get(i);
            items[i + outputs.length + 1] = profile.name + " · " + profile.output.label;
        }
        // Filled after the profile entries, but into the slots 1..N that were reserved ahead of
        // them.
        for (int i = 0; i < outputs.length; i++) items[i + 1] = "Ny " + outputs[i].label + "-profil";

        new AlertDialog.Builder(activity)
                .setTitle("Administrer profiler")
                .setItems(items, (dialog, item) -> {
                    if (item == 0) transfer.pickImport();
                    else if (item < outputs.length + 1) editProfile(-1, outputs[item - 1]);
                    else {
                        int profileIndex = item - outputs.length - 1;
                        // Indexes the snapshot taken when the list opened, not a fresh state read.
                        editProfile(profileIndex, current.profiles.get(profileIndex).output);
                    }
                })
                .setNegativeButton("Luk", null)
                .show();
    }

    boolean onActivityResult(int request, int result, Intent data) {
        return transfer.onResult(request, result, data);
    }

    /**
     * Save and restore let the transfer carry its pending state through the Bundle across activity
     * recreation.
     */
    void savePending(Bundle bundle) { transfer.savePending(bundle); }

    void restorePending(Bundle bundle) { transfer.restorePending(bundle); }

    void chooseProfileType() {
        ProfileStore.Output[] outputs = ProfileStore.Output.values();
        String[] labels = new String[outputs.length];
        for (int i = 0; i < labels.length; i++) labels[i] = outputs[i].label;

        new AlertDialog.Builder(activity)
                .setTitle("Ny profil")
                .setItems(labels, (dialog, which) -> editProfile(-1, outputs[which]))
                .setNegativeButton("Annuller", null)
                .show();
    }

    /**
     * A negative editingIndex means a new profile of the given output; otherwise it indexes the
     * snapshot list that save and delete later copy.
     */
    void editProfile(int editingIndex, ProfileStore.Output output) {
        ProfileStore.State current = state.get();
        boolean ndi = output == ProfileStore.Output.NDI;
        boolean vdo = output == ProfileStore.Output.VDO;
        ProfileStore.Profile initial = editingIndex < 0
                ? null
                : current.profiles.get(editingIndex);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 24 dp converted to pixels for the side padding.
        int pad = Math.round(24f * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, 0, pad, 0);

        EditText nameInput = new EditText(activity);
        nameInput.setHint(ndi ? "Kildenavn i OBS" : "Profilnavn");
        nameInput.setSingleLine(true);
        nameInput.setText(initial == null ? "" : initial.name);
        content.addView(nameInput);

        // Always created and read on save, even for NDI, where it is never shown, so an NDI
        // profile keeps its stored destination, or an empty string when new.
        EditText destinationInput = new EditText(activity);
        destinationInput.setHint(vdo ? "VDO.Ninja-streamnøgle" : "Fuldt SRT-link (srt://…)");
        if (output == ProfileStore.Output.SRT) {
            destinationInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_VARIATION_URI);
            destinationInput.setHorizontallyScrolling(false);
            destinationInput.setMaxLines(5);
        } else {
            // Destinations other than SRT use a single-line password field, so the key is masked
            // on screen.
            destinationInput.setSingleLine(true);
            destinationInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Credentials must not enter the long-lived system autofill store.
        destinationInput.setSaveEnabled(false);
        destinationInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        if (initial != null) {
            destinationInput.setText(initial.destination);
        } else if (vdo) {
            // New VDO profiles get a random UUID with its hyphens removed, 32 hexadecimal
            // characters, as a ready-made key.
            destinationInput.setText(UUID.randomUUID().toString().replace("-", ""));
        }
        if (!ndi) content.addView(destinationInput);

        // Created for every output but only added for outputs other than VDO and NDI.
        Button pasteLink = new Button(activity);
        pasteLink.setText("Indsæt SRT-link");
        pasteLink.setOnClickListener(v -> {
            ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
            ClipData clip = clipboard.getPrimaryClip();
            CharSequence link = clip == null || clip.getItemCount() == 0
                    ? null
                    : clip.getItemAt(0).getText();
            // An empty clipboard, a non-text item or whitespace-only text shows an error instead
            // of overwriting the field.
            if (link == null || link.toString().trim().isEmpty()) {
                destinationInput.setError("Kopiér et SRT-link først");
                return;
            }
            destinationInput.setText(link.toString().trim());
            destinationInput.setError(null);
        });
        if (vdo) {
            Button copyLink = new Button(activity);
            copyLink.setText("Kopiér seerlink");
            copyLink.setOnClickListener(v -> {
                String token = destinationInput.getText().toString().trim();
                // A viewer link is built only from a token that passes the same check that save
                // applies.
                if (!VdoStream.validToken(token)) {
                    destinationInput.setError("Brug 8–128 tegn: A–Z, 0–9, bindestreg eller understreg");
                    return;
                }
                ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        "VDO.Ninja-seerlink", VdoStream.viewLink(token)));
                Toast.makeText(activity, "Seerlink kopieret", Toast.LENGTH_SHORT).show();
            });
            content.addView(copyLink);
        } else if (!ndi) {
            content.addView(pasteLink);
        } else {
            Button importRuntime = new Button(activity);
            importRuntime.setText("Importér NDI-runtime");
            importRuntime.setOnClickListener(v -> importRuntimeAction.run());
            // Not offered in mixer mode.
            if (!mixer) content.addView(importRuntime);
        }

        Spinner codecInput = new Spinner(activity);
        // Only SRT gets the codec picker; for other outputs the spinner has no adapter, and the
        // hevc flag is forced false on save.
        if (output == ProfileStore.Output.SRT) {
            codecInput.setId(View.generateViewId());
            TextView codecLabel = new TextView(activity);
            codecLabel.setText("Videokodning");
            codecLabel.setLabelFor(codecInput.getId());
            ArrayAdapter<String> codecAdapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item,
                    new String[]{"H.264 (AVC)", "H.265 (HEVC)"});
            codecAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            codecInput.setAdapter(codecAdapter);
            codecInput.setSelection(initial != null && initial.hevc ? 1 : 0);
            content.addView(codecLabel);
            content.addView(codecInput);
        }

        Button advancedButton = new Button(activity);
        advancedButton.setText("Avanceret");
        // Hidden only for NDI in mixer mode, where the advanced panel would hold no visible field.
        if (!mixer || !ndi) content.addView(advancedButton);

        LinearLayout advanced = new LinearLayout(activity);
        advanced.setOrientation(LinearLayout.VERTICAL);
        advanced.setVisibility(View.GONE);
        advancedButton.setOnClickListener(v -> advanced.setVisibility(
                advanced.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        CheckBox cameraAudioInput = new CheckBox(activity);
        cameraAudioInput.setText("Brug Canon-mikrofon (kræver kompatibel firmware)");
        // The checkboxes are set even when they are not added, so in mixer mode an edited profile
        // keeps its stored camera-audio and widescreen values and a new one gets false.
        cameraAudioInput.setChecked(initial != null && initial.cameraAudio);
        if (!mixer) advanced.addView(cameraAudioInput);

        CheckBox widescreenInput = new CheckBox(activity);
        widescreenInput.setText("Beskær til 16:9");
        widescreenInput.setChecked(initial != null && initial.widescreen);
        if (!mixer) advanced.addView(widescreenInput);

        TextView rateLabel = new TextView(activity);
        rateLabel.setText("Videobitrate");
        if (!ndi) advanced.addView(rateLabel);
        // Built for every output so that save can always read a rate; for NDI it is hidden and
        // keeps the stored or default value.
        Spinner rateInput = new Spinner(activity);
        rateInput.setId(View.generateViewId());
        rateLabel.setLabelFor(rateInput.getId());
        List<String> rateLabels = new ArrayList<>();
        for (int kbps : ProfileStore.Profile.VIDEO_RATES) rateLabels.add(kbps + " kbit/s");
        ArrayAdapter<String> rateAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, rateLabels);
        rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rateInput.setAdapter(rateAdapter);
        // New profiles start at 1500 kbit/s, mapped to its position in VIDEO_RATES.
        rateInput.setSelection(ProfileStore.Profile.videoRateIndex(
                initial == null ? 1500 : initial.videoKbps));
        if (!ndi) advanced.addView(rateInput);

        content.addView(advanced);

        // Export is offered only for a profile that already exists.
        if (initial != null) {
            Button exportProfile = new Button(activity);
            exportProfile.setText("Eksportér eller del profil");
            exportProfile.setOnClickListener(button -> transfer.openExportOptions(initial));
            content.addView(exportProfile);
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle((initial == null ? "Ny " : "Rediger ") + output.label + "-profil")
                .setView(scroll)
                .setPositiveButton("Gem", null)
                .setNegativeButton("Annuller", null);
        if (initial != null) {
            builder.setNeutralButton("Slet", null);
        }

        AlertDialog dialog = builder.show();
        // The secure flag keeps this dialog, which shows stream keys and links, out of screenshots
        // and screen recordings.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The listener is attached after show, in place of the null given to the builder, so that
        // a failed check can return without the dialog closing itself.
        saveButton.setOnClickListener(button -> {
            String name = nameInput.getText().toString().trim();
            String destination = destinationInput.getText().toString().trim();
            // Checks run in order; the first failure marks its field and leaves the dialog open.
            if (name.isEmpty()) {
                nameInput.setError("Giv profilen et navn");
                return;
            }
            if (output == ProfileStore.Output.SRT && !SrtStream.validDestination(destination)) {
                destinationInput.setError("Indsæt et gyldigt SRT-link med port");
                return;
            }
            if (vdo && !VdoStream.validToken(destination)) {
                destinationInput.setError("Brug 8–128 tegn: A–Z, 0–9, bindestreg eller understreg");
                return;
            }
            // Names must be unique, ignoring case, within the same output type; the edited profile
            // is skipped, so saving it unchanged passes.
            for (int i = 0; i < current.profiles.size(); i++) {
                if (i != editingIndex && current.profiles.get(i).output == output
                        && current.profiles.get(i).name.equalsIgnoreCase(name)) {
                    nameInput.setError("Navnet findes allerede");
                    return;
                }
            }

            ProfileStore.Profile profile = new ProfileStore.Profile(
                    name, destination, cameraAudioInput.isChecked(),
                    widescreenInput.isChecked(), output == ProfileStore.Output.SRT
                    && codecInput.getSelectedItemPosition() == 1,
                    ProfileStore.Profile.VIDEO_RATES[rateInput.getSelectedItemPosition()], output);
            List<ProfileStore.Profile> profiles = new ArrayList<>(current.profiles);
            if (editingIndex < 0) profiles.add(profile);
            else profiles.set(editingIndex, profile);
            // A new profile is selected as the last entry; an edit selects the edited index in
            // mixer mode and otherwise keeps the previous selection.
            int selectedProfile = editingIndex < 0 ? profiles.size() - 1
                    : mixer ? editingIndex : current.selected;
            // On false the dialog stays open with its input intact.
            if (save.apply(profiles, selectedProfile)) {
                dialog.dismiss();
            }
        });
        if (initial != null) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(button ->
                new AlertDialog.Builder(activity)
                    .setMessage("Slet profilen “" + initial.name + "”?")
                    .setNegativeButton("Annuller", null)
                    .setPositiveButton("Slet", (confirm, which) -> {
                        List<ProfileStore.Profile> profiles = new ArrayList<>(current.profiles);
                        profiles.remove(editingIndex);
                        int selected = current.selected;
                        // Keeps the same profile selected when an earlier one is removed, then
                        // clamps to the end. Example: selected 2 of 3, deleting 0 gives 1;
                        // deleting 2 gives 2, clamped to 1; deleting the only profile gives -1.
                        if (editingIndex < selected) selected--;
                        if (selected >= profiles.size()) selected = profiles.size() - 1;
                        if (save.apply(profiles, selected)) {
                            dialog.dismiss();
                        }
                    })
                    .show());
        }
    }
}
