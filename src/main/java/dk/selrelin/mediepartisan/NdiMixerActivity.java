/*
 * Mixes live video and audio: the UI thread lets the user pick a preview source (a phone camera, a
 * Canon 60D on USB, or an NDI source found by DNS-SD discovery) and an output profile, and hands
 * those choices to a background loop through volatile fields. The loop in runMixer wakes every 40
 * ms, opens and closes Input objects to match the selection, and moves the preview to program when
 * the user takes it live. It then feeds program frames and audio to a CaptureOutput and posts
 * preview bitmaps, meter levels and status back with runOnUiThread. Stopping uses a ticket object
 * that the loop returns once the old output is released, and the closed flag ends the loop and
 * turns late UI updates into no-ops.
 */
package dk.selrelin.mediepartisan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class NdiMixerActivity extends Activity {
    /**
     * Action of the broadcast that the USB permission PendingIntent sends back; usbPermission is
     * registered for exactly this action.
     */
    private static final String USB_PERMISSION =
            "dk.selrelin.mediepartisan.MIXER_USB_PERMISSION";
    /**
     * One request code serves both the phone-camera request (camera plus microphone) and the Canon
     * microphone request; onRequestPermissionsResult tells them apart by pendingCamera.usb.
     */
    private static final int CAMERA_PERMISSIONS = 1;
    /**
     * Request code of the document picker that imports the NDI runtime; onActivityResult ignores
     * other results once the profile editor has declined them.
     */
    private static final int IMPORT_RUNTIME = 2;
    /**
     * Loop period of runMixer: 40 ms per tick gives 25 ticks a second.
     */
    private static final int FRAME_MS = 40;
    /**
     * One audio block per tick, read by the meter code as 4-byte frames of two little-endian
     * 16-bit samples, so 7680 bytes hold 1920 stereo frames; at 25 ticks a second that is 48000
     * frames a second.
     */
    private static final int AUDIO_BYTES = 7680;

    private FrameLayout root;
    private LinearLayout mixerLayout, controlsColumn, programActions;
    private ScrollView scrollControls;
    private ImageView preview;
    private TextView status, programStatus, outputStatus, audioStatus;
    private ProgressBar leftMeter, rightMeter;
    private AudioFocusRequest monitorFocus;
    private Dialog sourceChooser;
    private Button select, chooseDestination, take, stop, manageProfiles,
    monitorButton;
    /**
     * Discovered NDI services waiting to be resolved; touched only on the UI thread, because every
     * NSD callback posts there first.
     */
    private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
    private NsdManager nsd;
    /**
     * Set from NSD callbacks and read in onDestroy to decide whether discovery must be stopped.
     */
    private volatile boolean discovering;
    /**
     * resolving is true while one resolveService call is outstanding; askedForCanonMicrophone
     * makes the Canon microphone prompt appear once, after which the USB flow continues even if it
     * was denied.
     */
    private boolean resolving, askedForCanonMicrophone;
    /**
     * Set in onDestroy; ends the mixer loop and makes every posted UI update return early.
     */
    private volatile boolean closed;
    /**
     * Front and back phone cameras, filled once in onCreate and offered first in the source
     * chooser.
     */
    private final List<Source> cameras = new ArrayList<>();
    /**
     * Source waiting for a runtime-permission answer; cleared when the answer arrives.
     */
    private Source pendingCamera;
    /**
     * Kept across chooser openings so the same UsbDevice yields the same Source object, since
     * selected, previewReady and Input.source are compared by reference.
     */
    private Source canonSource;
    /**
     * Source waiting for the USB permission broadcast; the receiver takes and clears it.
     */
    private Source pendingUsb;
    private ProfileStore profileStore;
    private ProfileStore.State profileState;
    private ProfileEditor profileEditor;
    private ProfileStore.Profile destination;
    private AudioManager audioManager;
    /**
     * True while a decoded preview bitmap is queued for the UI thread; frames produced meanwhile
     * are dropped instead of piling up.
     */
    private final AtomicBoolean previewPending = new AtomicBoolean();

    /**
     * Describes one selectable input and is compared by identity: NDI sources carry only name and
     * address (host:port), phone cameras a cameraId, and the Canon a UsbDevice.
     */
    private static final class Source {
        final String name, address, cameraId;
        final UsbDevice usb;

        Source(String name, String address, String cameraId) {
            this(name, address, cameraId, null);
        }

        Source(String name, String address, String cameraId, UsbDevice usb) {
            this.name = name;
            this.address = address;
            this.cameraId = cameraId;
            this.usb = usb;
        }

        /**
         * False for the Canon USB source, which has no cameraId; callers test usb separately.
         */
        boolean isCamera() { return cameraId != null; }
    }

    /**
     * Receives the USB permission answer; pendingUsb is cleared whatever the result, so a later
     * prompt starts fresh, and the source opens only if UsbManager now reports permission.
     */
    private final BroadcastReceiver usbPermission = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            Source source = pendingUsb;
            pendingUsb = null;
            if (source == null || closed) return;
            if (getSystemService(UsbManager.class).hasPermission(source.usb))
                openSource(source);
            else status.setText("Tillad USB-adgang for at bruge Canon 60D");
        }
    };

    /**
     * NDI sources keyed by service name; insertion order keeps discovery order in the chooser, and
     * a re-resolved name replaces the entry with a new Source object.
     */
    private final Map<String, Source> sources = new LinkedHashMap<>();
    /**
     * selected is written on the UI thread and read by the loop; previewReady is written by the
     * loop and equals the preview's source only while that preview is delivering video.
     */
    private volatile Source selected, previewReady;
    /**
     * Non-null from the first take until stopOutput; the loop compares it by reference with the
     * profile of the open output to notice a stop or change.
     */
    private volatile ProfileStore.Profile outputRequest;
    // Program and preview can reference different sources during a program switch.
    private volatile Source programSource;
    /**
     * Source the user asked to put on program; the loop clears it when it promotes a preview of
     * that same source.
     */
    private volatile Source switchRequest;
    /**
     * Source whose audio the loop plays locally; null turns monitoring off on the next tick.
     */
    private volatile Source monitoredSource;
    /**
     * A fresh Object per stop, used as a ticket; the loop hands it back when the output is
     * released, and finishOutputStop ignores any ticket that is no longer current.
     */
    private volatile Object stopRequest;

    /**
     * Builds the whole UI in code after the profiles and NDI bridge load, then starts camera
     * listing, USB permission listening, NDI discovery and the mixer thread.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // If profile loading or the bridge throws, a dialog finishes the activity and root stays
        // null, which onDestroy uses to skip unregistering the receiver.
        try {
            profileStore = new ProfileStore(this);
            profileState = profileStore.load();
            destination = profileState.current();
            NdiRuntime.loadBridge(this);
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setMessage("Videomixer kunne ikke åbnes: " + e.getMessage())
                    .setPositiveButton("Luk", (d, w) -> finish())
                    .setOnCancelListener(d -> finish()).show();
            return;
        }
        root = new FrameLayout(this);
        mixerLayout = new LinearLayout(this);
        int pad = dp(8); mixerLayout.setPadding(pad, pad, pad, pad);
        root.addView(mixerLayout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mixerLayout.addView(preview);

        controlsColumn = new LinearLayout(this);
        controlsColumn.setOrientation(LinearLayout.VERTICAL);
        mixerLayout.addView(controlsColumn);
        scrollControls = new ScrollView(this);
        controlsColumn.addView(scrollControls);
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        scrollControls.addView(controls, new FrameLayout.LayoutParams(
                MATCH_PARENT,
                WRAP_CONTENT));
        status = new TextView(this);
        controls.addView(status);
        programStatus = new TextView(this);
        // Program and output lines stay hidden until setOptionalStatus gives them text.
        programStatus.setVisibility(View.GONE);
        controls.addView(programStatus);
        outputStatus = new TextView(this);
        outputStatus.setVisibility(View.GONE);
        controls.addView(outputStatus);
        audioStatus = new TextView(this);
        audioStatus.setText("Kildelyd · afventer kilde");
        controls.addView(audioStatus);
        LinearLayout meters = new LinearLayout(this);
        leftMeter = addMeter(meters, "V");
        rightMeter = addMeter(meters, "H");
        controls.addView(meters);
        LinearLayout sourceRow = new LinearLayout(this);
        select = button(sourceRow, "Vælg videokilde", this::chooseSource);
        // Zero width with weight 1 lets the source button take the row space left beside the
        // monitor button, cutting long names with an ellipsis.
        select.setLayoutParams(new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1));
        select.setSingleLine(true);
        select.setEllipsize(TextUtils.TruncateAt.END);
        monitorButton = button(sourceRow, "Aflyt kildelyd", this::toggleMonitor);
        // Enabled later by updateStatus or showMeters only when a ready, non-camera preview can be
        // monitored.
        monitorButton.setEnabled(false);
        controls.addView(sourceRow);
        chooseDestination = button(controls, destinationLabel(),
                this::chooseOutput);
        // The editor reads profileState through a supplier, so it sees the state replaced by each
        // successful saveProfiles.
        profileEditor = new ProfileEditor(this, () -> profileState,
                this::saveProfiles, null, true);
        profileEditor.restorePending(saved);
        manageProfiles = button(controls, "Administrer profiler", () -> {
            // Profile management is refused while an output is live or still stopping.
            if (!destinationLocked()) profileEditor.manageProfiles();
        });
        programActions = new LinearLayout(this);
        // The take and stop row sits outside the scroll view so it stays visible.
        controlsColumn.addView(programActions,
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        take = button(programActions, "Tag til live", this::take);
        take.setEnabled(false);
        stop = button(programActions, "Stop udsendelse", this::confirmStopOutput);
        stop.setEnabled(false);
        // Arranged before setContentView so the first layout already matches the current
        // orientation.
        arrangeMixer(getResources().getConfiguration());
        setContentView(root);
        audioManager = getSystemService(AudioManager.class);
        // Volume keys act on STREAM_MUSIC while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Camera listing runs synchronously so the camera list is complete before the chooser can
        // open.
        loadCameras();
        IntentFilter filter = new IntentFilter(USB_PERMISSION);
        // API 33 and later require an explicit export flag; the broadcast comes from this app's
        // own package-scoped PendingIntent, so the receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(usbPermission, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(usbPermission, filter);
        nsd = getSystemService(NsdManager.class);
        status.setText("Søger efter NDI-kilder på lokalnettet…");
        // Discovery callbacks arrive off the UI thread; the listener posts them back before
        // touching pending or sources.
        nsd.discoverServices("_ndi._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery);

        // The runtime file may not exist yet; the loop uses this path only when opening an NDI
        // Input, and selectSource refuses NDI sources until the file exists.
        String runtimePath = NdiRuntime.file(this).getAbsolutePath();
        // The mixer thread runs until closed is set.
        new Thread(() -> runMixer(runtimePath), "NDI mixer").start();
    }

    /**
     * Rearranges the layout for the new orientation and rebuilds an open source chooser, because
     * landscape uses the two-column dialog and portrait a plain list.
     */
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // mixerLayout is null when onCreate stopped at the error dialog.
        if (mixerLayout != null) arrangeMixer(configuration);
        if (sourceChooser != null && sourceChooser.isShowing()) {
            sourceChooser.dismiss();
            chooseSource();
        }
    }

    /**
     * Landscape puts preview and controls side by side, with the preview taking the leftover width
     * through its weight; portrait stacks them, with the preview taking the leftover height.
     */
    private void arrangeMixer(Configuration configuration) {
        boolean landscape =
                configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        mixerLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL);
        preview.setLayoutParams(landscape
                ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        preview.setBackgroundColor(landscape ? 0xFF101010 : Color.TRANSPARENT);

        // Landscape control column is two fifths of the screen width, capped at 340 dp; for
        // example 640 dp gives 256 dp, while 960 dp gives 384, capped to 340.
        int width = landscape
                ? dp(Math.min(340, configuration.screenWidthDp * 2 / 5)) : MATCH_PARENT;
        LinearLayout.LayoutParams columnLayout =
                new LinearLayout.LayoutParams(width, landscape ? MATCH_PARENT : WRAP_CONTENT);
        if (landscape) columnLayout.setMarginStart(dp(12));
        controlsColumn.setLayoutParams(columnLayout);
        // In landscape the scroll area takes the remaining column height, so the take and stop
        // buttons stay pinned below it.
        scrollControls.setLayoutParams(landscape
                ? new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)
                : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        programActions.setOrientation(landscape ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL);
        take.setLayoutParams(landscape
                ? new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        stop.setLayoutParams(landscape
                ? new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // After a relayout the controls start again from the top.
        scrollControls.scrollTo(0, 0);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 8 dp becomes 22 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Empty text hides the view, so passing an empty string clears and collapses the line.
     */
    private void setOptionalStatus(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Creates a button with its label in mixed case, wires the click to the Runnable and appends
     * it to the group.
     */
    private Button button(LinearLayout group, String label, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setOnClickListener(v -> action.run());
        group.addView(button);
        return button;
    }

    /**
     * Adds a labelled horizontal bar whose range 0 to 60 matches showMeters, which maps −60…0 dBFS
     * onto it; the bar is hidden from accessibility because audioStatus carries the same level as
     * text.
     */
    private ProgressBar addMeter(LinearLayout row, String label) {
        TextView text = new TextView(this);
        text.setText(label);
        row.addView(text);
        ProgressBar meter = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        meter.setMax(60);
        meter.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, -2, 1);
        int margin = dp(6);
        params.setMargins(margin, 0, margin, 0);
        row.addView(meter, params);
        return meter;
    }

    /**
     * A second press turns monitoring off; otherwise it starts only for a ready, non-camera
     * preview and only if transient, may-duck audio focus is granted, after which the loop plays
     * that source's audio.
     */
    private void toggleMonitor() {
        if (monitoredSource != null) {
            stopMonitor();
            return;
        }
        Source source = selected;
        // Requires the preview to be showing the selected source; phone cameras are excluded
        // because their audio comes from the phone microphone.
        if (source == null || source.isCamera() || previewReady != source
                || audioManager == null) return;
        AudioFocusRequest request = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(MixerMonitor.ATTRIBUTES)
                .setOnAudioFocusChangeListener(change -> {
                    // Audio focus loss codes are negative, so any kind of loss ends monitoring.
                    if (change < 0) stopMonitor();
                }).build();
        if (audioManager.requestAudioFocus(request)
                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Toast.makeText(this, "Aflytning kunne ikke få adgang til lydudgangen",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The exact request is kept because abandonAudioFocusRequest needs the same object.
        monitorFocus = request;
        monitoredSource = source;
        monitorButton.setText("Slå aflytning fra");
    }

    /**
     * Clearing monitoredSource first lets the loop stop playback on its next tick; repeated calls
     * only reset the label.
     */
    private void stopMonitor() {
        monitoredSource = null;
        if (monitorFocus != null) {
            audioManager.abandonAudioFocusRequest(monitorFocus);
            monitorFocus = null;
        }
        // monitorButton is null when onStop or onDestroy follow an aborted onCreate.
        if (monitorButton != null) monitorButton.setText("Aflyt kildelyd");
    }

    private String destinationLabel() {
        return destination == null
                ? "Vælg destination" : destination.protocolAndName();
    }

    /**
     * Locked while output is live or while a stop ticket has not yet come back from the loop.
     */
    private boolean destinationLocked() {
        return outputRequest != null || stopRequest != null;
    }

    /**
     * Callback for the profile editor: it returns false, storing nothing, when locked or when the
     * write fails, and it replaces the in-memory state only after a successful save so memory and
     * storage agree.
     */
    private boolean saveProfiles(List<ProfileStore.Profile> list, int current) {
        if (destinationLocked()) return false;
        ProfileStore.State next = new ProfileStore.State(list, current);
        try { profileStore.save(next); }
        catch (Exception e) {
            Toast.makeText(this, "Profilerne kunne ikke gemmes",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        profileState = next;
        destination = profileState.current();
        chooseDestination.setText(destinationLabel());
        return true;
    }

    /**
     * Shows the profiles by protocol and name; the lock is checked again in the click handler
     * because output may have started while the dialog was open.
     */
    private void chooseOutput() {
        if (destinationLocked()) return;
        if (profileState.profiles.isEmpty()) {
            setOptionalStatus(outputStatus,
                    "Opret en udgangsprofil under Administrer profiler");
            return;
        }
        String[] names = profileState.profiles.stream()
                .map(ProfileStore.Profile::protocolAndName)
                .toArray(String[]::new);
        new AlertDialog.Builder(this).setTitle("Vælg destination")
                .setItems(names, (dialog, which) -> {
                    if (destinationLocked()) return;
                    destination = profileState.profiles.get(which);
                    chooseDestination.setText(destinationLabel());
                }).show();
    }

    /**
     * Lists front and back cameras only; cameras with no or another facing are skipped, and an
     * access error is logged, leaving the list as far as it got.
     */
    private void loadCameras() {
        CameraManager manager = getSystemService(CameraManager.class);
        if (manager == null) return;
        try {
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING);
                if (facing == null) continue;
                if (facing == CameraCharacteristics.LENS_FACING_FRONT)
                    cameras.add(new Source("Frontkamera · " + id, null, id));
                else if (facing == CameraCharacteristics.LENS_FACING_BACK)
                    cameras.add(new Source("Bagkamera · " + id, null, id));
            }
        } catch (CameraAccessException e) {
            Log.w("Mediepartisan", "Kunne ikke læse enhedens kameraer", e);
        }
    }

    /**
     * Builds the choices on each opening: phone cameras, at most one Canon 60D (the first found),
     * then NDI sources; with nothing found it only updates the status line.
     */
    private void chooseSource() {
        List<Source> network = new ArrayList<>(sources.values());
        List<Source> choices = new ArrayList<>(cameras);
        UsbManager usb = getSystemService(UsbManager.class);
        if (usb != null) {
            for (UsbDevice device : usb.getDeviceList().values()) {
                if (!MainActivity.isCanon60D(device)) continue;
                // Reuses canonSource while the same device is attached, keeping identity
                // comparisons with selected valid.
                if (canonSource == null || !device.equals(canonSource.usb))
                    canonSource = new Source("Canon 60D (USB)", null, null, device);
                choices.add(canonSource);
                break;
            }
        }
        if (choices.isEmpty() && network.isEmpty()) {
            status.setText("Ingen videokilder fundet endnu");
            return;
        }
        Configuration configuration = getResources().getConfiguration();
        Dialog dialog;
        // Landscape shows internal and NDI sources in two columns; portrait appends NDI after the
        // internal ones in one list, where indexOf returns −1 and checks nothing when the
        // selection is not listed.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            dialog = landscapeSourceChooser(configuration, choices, network);
        else {
            choices.addAll(network);
            dialog = new AlertDialog.Builder(this).setTitle("Vælg videokilde")
                    .setNegativeButton("Luk", null)
                    .setSingleChoiceItems(choices.stream()
                            .map(source -> source.name).toArray(String[]::new),
                            choices.indexOf(selected), (d, which) -> {
                                d.dismiss();
                                selectSource(choices.get(which));
                            }).show();
        }
        // Tracked so rotation can rebuild the chooser and list clicks can dismiss it; the dismiss
        // listener clears the field only if it still points at that dialog, so a replaced dialog's
        // dismissal leaves the new one in place.
        sourceChooser = dialog;
        dialog.setOnDismissListener(finishedDialog -> {
            if (sourceChooser == finishedDialog) sourceChooser = null;
        });
    }

    /**
     * Custom dialog with two equal columns and a right-aligned close button; its window size is
     * set after show and is the screen minus a margin, capped at 760 by 360 dp.
     */
    private Dialog landscapeSourceChooser(Configuration configuration,
            List<Source> internal, List<Source> ndi) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        panel.setPadding(pad, dp(12), pad, dp(4));
        LinearLayout columns = new LinearLayout(this);
        panel.addView(columns, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        addSourceColumn(columns, "Telefon og USB-kameraer", internal);
        addSourceColumn(columns, "NDI på lokalnettet", ndi);
        Button cancel = button(panel, "Luk", dialog::dismiss);
        LinearLayout.LayoutParams cancelLayout =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        cancelLayout.gravity = Gravity.END;
        cancel.setLayoutParams(cancelLayout);
        dialog.setContentView(panel);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null)
            window.setLayout(dp(Math.min(760, configuration.screenWidthDp - 24)),
                    dp(Math.min(360, configuration.screenHeightDp - 16)));
        return dialog;
    }

    /**
     * Adds one weighted column with a bold heading; an empty list shows a placeholder instead of a
     * ListView.
     */
    private void addSourceColumn(LinearLayout parent, String title,
            List<Source> choices) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(6), 0, dp(6), 0);
        parent.addView(column, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(dp(10), 0, dp(10), dp(4));
        column.addView(heading);
        if (choices.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("Ingen kilder fundet");
            empty.setPadding(dp(10), dp(8), dp(10), 0);
            column.addView(empty);
            return;
        }

        String[] labels = choices.stream().map(source -> source.name)
                .toArray(String[]::new);
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setScrollbarFadingEnabled(false);
        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_activated_1, labels) {
            // Rows are made compact (32 dp minimum, 15 sp text) so more sources fit into the 360
            // dp dialog height.
            @Override public View getView(int position, View convert,
                                          ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convert,
                        parent);
                row.setLayoutParams(new AbsListView.LayoutParams(
                        MATCH_PARENT,
                        WRAP_CONTENT));
                row.setMinHeight(dp(32));
                row.setTextSize(15);
                row.setPadding(dp(10), dp(4), dp(10), dp(4));
                return row;
            }
        });
        // Marks the current selection when it is in this column.
        int current = choices.indexOf(selected);
        if (current >= 0) list.setItemChecked(current, true);
        // Dismisses the chooser through the tracked field before selecting, since the click comes
        // from inside the dialog.
        list.setOnItemClickListener((adapterView, view, position, id) -> {
            if (sourceChooser != null) sourceChooser.dismiss();
            selectSource(choices.get(position));
        });
        column.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * True only on API 30 and later when both camera ids appear together in one of the sets the
     * system reports as able to stream at the same time; any access error counts as unsupported.
     */
    private boolean supportsConcurrentCameras(Source first, Source second) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        CameraManager manager = getSystemService(CameraManager.class);
        if (manager == null) return false;
        try {
            for (Set<String> group : manager.getConcurrentCameraIds()) {
                if (group.contains(first.cameraId) && group.contains(second.cameraId))
                    return true;
            }
        } catch (CameraAccessException ignored) {}
        return false;
    }

    /**
     * Checks access before handing the source to openSource: phone cameras need camera and
     * microphone permission, the Canon needs a one-time microphone prompt and then USB permission,
     * and NDI sources need the imported runtime, without which the selection is dropped and the
     * picker opens.
     */
    private void selectSource(Source source) {
        if (source.isCamera()) {
            Source program = programSource;
            // While a phone camera is live on program, switching to a different phone camera would
            // open two cameras at once, which is allowed only when the pair can run concurrently;
            // selecting the same camera reuses the program Input.
            if (program != null && program.isCamera() && program != source
                    && outputRequest != null
                    && !supportsConcurrentCameras(program, source)) {
                status.setText("Vælg en NDI-kilde til program, eller stop udsendelsen, "
                        + "før du skifter mellem enhedens kameraer");
                return;
            }
            List<String> needed = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.CAMERA);
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.RECORD_AUDIO);
            // Missing permissions park the source in pendingCamera; onRequestPermissionsResult
            // resumes from there.
            if (!needed.isEmpty()) {
                pendingCamera = source;
                requestPermissions(needed.toArray(new String[0]),
                        CAMERA_PERMISSIONS);
                return;
            }
        } else if (source.usb != null) {
            if (!askedForCanonMicrophone
                    && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                askedForCanonMicrophone = true;
                pendingCamera = source;
                requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
                        CAMERA_PERMISSIONS);
                return;
            }
            UsbManager usb = getSystemService(UsbManager.class);
            if (!usb.hasPermission(source.usb)) {
                pendingUsb = source;
                // The intent is limited to this package; FLAG_MUTABLE on API 31 and later lets the
                // system add the result extras to it.
                Intent permission = new Intent(USB_PERMISSION).setPackage(getPackageName());
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                usb.requestPermission(source.usb,
                        PendingIntent.getBroadcast(this, 0, permission, flags));
                return;
            }
        } else if (!NdiRuntime.file(this).isFile()) {
            pickRuntime();
            return;
        }
        openSource(source);
    }

    /**
     * Only records the choice and resets the preview UI; the mixer loop notices the new selected
     * value and opens the Input. Picking the source that is already showing does nothing.
     */
    private void openSource(Source source) {
        if (selected == source && previewReady == source) return;
        stopMonitor();
        selected = source;
        select.setText(source.name);
        monitorButton.setEnabled(false);
        resetMeters("Kildelyd · afventer lyddata");
        preview.setImageDrawable(null);
        take.setEnabled(false);
        status.setText("Åbner " + source.name + "…");
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only the shared camera request code with a parked source is handled.
        if (requestCode != CAMERA_PERMISSIONS || pendingCamera == null) return;
        Source source = pendingCamera;
        pendingCamera = null;
        // The Canon goes back through selectSource so the USB permission step follows;
        // askedForCanonMicrophone keeps it from asking for the microphone again.
        if (source.usb != null) {
            selectSource(source);
            return;
        }
        // A phone camera opens with camera permission alone; without microphone permission the
        // loop simply opens no microphone.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) openSource(source);
        else status.setText("Tillad kameraadgang for at bruge enhedens kamera");
    }

    /**
     * Shows a hint and opens the system document picker for any file type; the chosen file is
     * imported in onActivityResult.
     */
    private void pickRuntime() {
        setOptionalStatus(outputStatus,
                "Importér Android-filen libndi.so for at bruge NDI");
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        request.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        startActivityForResult(request, IMPORT_RUNTIME);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The profile editor keeps its own pending state across recreation.
        if (profileEditor != null) profileEditor.savePending(state);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The profile editor gets the first chance to consume the result.
        if (profileEditor != null
                && profileEditor.onActivityResult(request, result, data))
            return;
        if (request != IMPORT_RUNTIME || result != RESULT_OK || data == null
                || data.getData() == null) return;
        // The import runs on its own thread; the message is posted back and shown only if the
        // activity is not closed.
        new Thread(() -> {
            String message;
            try {
                NdiRuntime.importLibrary(getApplicationContext(), data.getData());
                message = "NDI-runtime importeret. Vælg kilde eller destination igen.";
            } catch (IOException | RuntimeException e) {
                message = "Kunne ikke importere libndi.so til Android (" + NdiRuntime.abi() + ")";
            }
            String finalMessage = message;
            runOnUiThread(() -> { if (!closed) setOptionalStatus(outputStatus, finalMessage); });
        }, "Mixer runtime import").start();
    }

    /**
     * The first take starts the broadcast service, locks the destination and enables stop; later
     * takes while live only switch program. Either way it arms switchRequest, which the loop acts
     * on once the preview of that source is delivering video.
     */
    private void take() {
        if (stopRequest != null) return;
        Source source = selected;
        if (source == null || previewReady != source) return;
        // While live, the running profile is used even if another destination was picked
        // meanwhile.
        ProfileStore.Profile output = outputRequest != null ? outputRequest : destination;
        if (output == null) {
            chooseOutput();
            return;
        }
        if (output.output == ProfileStore.Output.NDI) {
            if (!NdiRuntime.file(this).isFile()) {
                pickRuntime();
                return;
            }
            // An NDI source whose name ends with this output's name in parentheses would be the
            // mixer's own output, so it cannot go to program.
            if (!source.isCamera()
                    && source.name.endsWith("(" + output.name + ")")) {
                setOptionalStatus(outputStatus,
                        "Vælg en kilde med et andet navn end NDI-udgangen");
                return;
            }
        }
        if (outputRequest == null) {
            // A previous SRT or NDI output may still be shutting down after the stop ticket
            // returned.
            if (SrtStream.isEncoderActive() || NdiStream.isActive()) {
                setOptionalStatus(outputStatus,
                        "Vent, mens den tidligere udsendelse lukker");
                return;
            }
            final boolean cameraAvailable =
                    checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED;
            final boolean audioAvailable =
                    checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED;
            // The service is told which of camera and microphone access is currently granted.
            BroadcastService.begin(this, cameraAvailable, audioAvailable);
            outputRequest = output;
            chooseDestination.setEnabled(false);
            manageProfiles.setEnabled(false);
            stop.setEnabled(true);
        } else if (selected.isCamera() || selected.usb != null) {
            final boolean cameraAvailable =
                    checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED;
            final boolean audioAvailable =
                    checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED;
            BroadcastService.begin(this, cameraAvailable, audioAvailable);
        }
        // Take stays off until updateStatus enables it again.
        take.setEnabled(false);
        switchRequest = source;
    }

    /**
     * The captured profile is compared on confirm, so a dialog answered after the output already
     * stopped or changed does nothing.
     */
    private void confirmStopOutput() {
        ProfileStore.Profile output = outputRequest;
        if (output == null) return;
        new AlertDialog.Builder(this).setTitle("Stop udsendelsen?")
                .setNegativeButton("Fortsæt live", null)
                .setPositiveButton("Stop udsendelse",
                        (dialog, which) -> {
                            if (outputRequest == output) stopOutput();
                        }).show();
    }

    /**
     * Clearing outputRequest makes the loop close the output; the new stop ticket keeps the
     * destination locked and take disabled until the loop reports the release.
     */
    private void stopOutput() {
        if (outputRequest == null) return;
        switchRequest = null;
        stopRequest = new Object();
        outputRequest = null;
        stop.setEnabled(false);
        take.setEnabled(false);
        setOptionalStatus(outputStatus, "Lukker udsendelse…");
    }

    /**
     * Runs when the loop returns a stop ticket; stale tickets are ignored, and the service ends
     * only after the output has been released.
     */
    private void finishOutputStop(Object request) {
        if (closed || stopRequest != request) return;
        BroadcastService.end(this);
        stopRequest = null;
        chooseDestination.setEnabled(true);
        manageProfiles.setEnabled(true);
        setOptionalStatus(programStatus, "");
        // The closing message is replaced only if nothing else has been shown since.
        if ("Lukker udsendelse…".contentEquals(outputStatus.getText()))
            setOptionalStatus(outputStatus, "Udsendelse stoppet");
        take.setEnabled(previewReady == selected && selected != null);
    }

    /**
     * Resolves queued services one at a time, guarded by resolving; both callbacks post to the UI
     * thread, which owns pending, resolving and sources.
     */
    private void resolveNext() {
        if (closed || resolving || pending.isEmpty()) return;
        resolving = true;
        nsd.resolveService(pending.remove(), new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo service, int error) {
                // A failed resolve skips that service and moves on to the next.
                runOnUiThread(() -> { resolving = false; resolveNext(); });
            }

            @Override public void onServiceResolved(NsdServiceInfo service) {
                runOnUiThread(() -> {
                    if (closed) return;
                    resolving = false;
                    InetAddress host = service.getHost();
                    if (host != null) {
                        String address = host.getHostAddress();
                        // IPv6 literals are bracketed so host:port stays parseable, e.g.
                        // [fe80::1]:5961.
                        if (host instanceof Inet6Address) address = "[" + address + "]";
                        sources.put(service.getServiceName(),
                                new Source(service.getServiceName(),
                                        address + ":" + service.getPort(), null));
                        // The count is shown only while nothing is selected, so it does not
                        // overwrite the preview status.
                        if (selected == null)
                            status.setText(sources.size() + " NDI-kilder fundet");
                    }
                    resolveNext();
                });
            }
        });
    }

    private final NsdManager.DiscoveryListener discovery = new NsdManager.DiscoveryListener() {
        @Override public void onDiscoveryStarted(String type) { discovering = true; }

        @Override public void onDiscoveryStopped(String type) { discovering = false; }

        @Override public void onStartDiscoveryFailed(String type, int error) {
            discovering = false;
            runOnUiThread(() -> status.setText("NDI-søgning kunne ikke startes ("
                    + error + ")"));
        }

        @Override public void onStopDiscoveryFailed(String type, int error) {
            discovering = false;
        }

        @Override public void onServiceFound(NsdServiceInfo service) {
            runOnUiThread(() -> {
                if (closed) return;
                pending.add(service);
                resolveNext();
            });
        }

        // A lost service leaves the queue and the chooser, but a Source already selected keeps its
        // open Input.
        @Override public void onServiceLost(NsdServiceInfo service) {
            runOnUiThread(() -> {
                pending.removeIf(item ->
                        item.getServiceName().equals(service.getServiceName()));
                sources.remove(service.getServiceName());
            });
        }
    };

    /**
     * Runs on the mixer thread; notices from the output are shown only while this profile is still
     * the current request. An SRT stream must be started with its destination before it is
     * returned.
     */
    private CaptureOutput createOutput(ProfileStore.Profile output)
            throws IOException {
        Consumer<String> notice = message -> runOnUiThread(() -> {
            if (!closed && outputRequest == output)
                setOptionalStatus(outputStatus, message);
        });
        switch (output.output) {
            case NDI:
                return new NdiStream(getApplicationContext(), output.name,
                        2, false, notice);
            case VDO:
                return new VdoStream(root, output.destination,
                        2, false, output.videoKbps, notice);
            default:
                SrtStream stream = new SrtStream(notice,
                        2, false, output.hevc,
                        output.videoKbps, true);
                stream.start(output.destination);
                return stream;
        }
    }

    /**
     * Single-threaded owner of all inputs and outputs. preview follows selected, program is the
     * Input on air, and the same Input may be preview, program and reusable at once, so every
     * close checks the other references first. retiring holds a closed output until it reports
     * release.
     */
    private void runMixer(String runtimePath) {
        // A Canon USB input stays open in "reusable" while other sources are previewed.
        Input preview = null, program = null, reusable = null;
        CaptureOutput output = null, retiring = null;
        ProfileStore.Profile outputProfile = null;
        MixerCameraInput.Microphone microphone = null;
        MixerMonitor monitor = new MixerMonitor();
        Source monitorSource = null;
        Source selectionSeen = null;
        Object retiredStop = null;
        // nextFrame is the 40 ms tick deadline; nextPreview limits preview frames and meter
        // updates to one every 240 ms.
        long now, nextFrame = SystemClock.elapsedRealtime(), nextPreview = nextFrame;
        byte[] latestProgramFrame = null;
        int peakLeft = 0, peakRight = 0;
        ByteArrayOutputStream jpegBuffer = new ByteArrayOutputStream();
        byte[] silence = new byte[AUDIO_BYTES];
        byte[] microphoneAudio = new byte[AUDIO_BYTES];
        try {
            // Each tick: drop a failed idle Canon, follow the selection, reconcile the output with
            // the request, return a finished stop ticket, poll the preview, promote it if asked,
            // feed program output, show preview, monitor, meter, then sleep.
            while (!closed) {
                // An idle Canon Input that reports an error is closed; one still used as preview
                // or program is left to the code below.
                if (reusable != null && reusable != preview && reusable != program
                        && reusable.canon.error() != null) {
                    reusable.close();
                    reusable = null;
                }
                Source source = selected;
                // On a new selection the old preview closes unless it is also program or the
                // reusable Canon; the program Input is reused for the same source so a camera is
                // never opened twice, and a healthy Canon is reused as well.
                if (source != selectionSeen) {
                    if (preview != null && preview != program
                            && preview != reusable) preview.close();
                    preview = null;
                    if (source != null) try {
                        if (program != null && source == program.source) preview = program;
                        else if (reusable != null && reusable.source == source
                                && reusable.canon.error() == null) preview = reusable;
                        else {
                            // Opening a Canon closes any idle reusable one, so at most one
                            // reusable Canon Input is kept.
                            if (source.usb != null && reusable != null && reusable != program) {
                                reusable.close();
                                reusable = null;
                            }
                            preview = new Input(source, runtimePath);
                            if (source.usb != null) reusable = preview;
                        }
                        // Cleared so the ready check below reports this Input's state once it has
                        // a frame.
                        preview.ready = false;
                    } catch (IOException | RuntimeException e) {
                        // A failed open leaves preview null; the message appears only if the
                        // source is still selected.
                        updateStatus(source, e.getMessage());
                    }
                    selectionSeen = source;
                    // Peaks restart so the new source does not show the old one's levels.
                    peakLeft = 0;
                    peakRight = 0;
                }

                ProfileStore.Profile request = outputRequest;
                Object stopTicket = stopRequest;
                // The output closes when the request changed (stopped or another profile) or when
                // it closed itself; an unchanged request means an unexpected end, reported through
                // failOutput.
                if (output != null && (request != outputProfile
                        || output.isClosed())) {
                    output.close();
                    if (request == outputProfile)
                        failOutput(request, "Udsendelsen blev afbrudt");
                    retiring = output;
                    output = null;
                }
                // Without an output there is no program; its Input closes unless it is still in
                // use as preview or as the reusable Canon.
                if (output == null && program != null) {
                    if (program != preview && program != reusable)
                        program.close();
                    programSource = null;
                    program = null;
                    latestProgramFrame = null;
                }
                if (retiring != null && retiring.isReleased()) retiring = null;
                // The stop ticket goes back once no request, output or unreleased old output
                // remains, and only once per ticket thanks to retiredStop.
                if (request == null && output == null && retiring == null
                        && stopTicket != null && stopTicket != retiredStop) {
                    runOnUiThread(() -> finishOutputStop(stopTicket));
                    retiredStop = stopTicket;
                }
                now = SystemClock.elapsedRealtime();
                // Polling video also refreshes preview.frame.
                boolean previewVideo = preview != null && preview.video(now);
                // Status and previewReady change only when video starts or stops, not on every
                // tick.
                if (preview != null && preview.ready != previewVideo) {
                    preview.ready = previewVideo;
                    previewReady = previewVideo ? preview.source : null;
                    Source readySource = preview.source;
                    String message = previewVideo
                            ? "Forhåndsvisning · " + readySource.name
                            : (preview.error != null
                            ? preview.error : "Venter på billede…");
                    updateStatus(readySource, message);
                }
                // An errored preview that is not on program is closed; an errored program keeps
                // running until the output changes.
                if (preview != null && preview.error != null
                        && preview != program) {
                    updateStatus(preview.source, preview.error);
                    if (preview == reusable) reusable = null;
                    preview.close();
                    preview = null;
                }
                // Promotion waits until the preview of the requested source is delivering video;
                // the output is created on the first promotion, and a creation failure stops the
                // broadcast through failOutput.
                if (previewVideo && switchRequest == preview.source && request != null) {
                    switchRequest = null;
                    try {
                        if (output == null) {
                            output = createOutput(request);
                            outputProfile = request;
                        }
                        if (program != null && program != preview
                                && program != reusable) program.close();
                        programSource = preview.source;
                        Source locked = preview.source;
                        runOnUiThread(() -> {
                            if (!closed && outputRequest == request)
                                setOptionalStatus(programStatus,
                                        "Program · " + locked.name);
                        });
                        program = preview;
                        latestProgramFrame = null;
                    } catch (IOException | RuntimeException e) {
                        failOutput(request, e.getMessage());
                    }
                }

                // The shared microphone is open while preview or program draws on phone audio and
                // permission is granted; it closes when neither does, and its buffer is zeroed so
                // stale audio is not replayed.
                boolean previewUsesMicrophone = preview != null && preview.usesPhoneMicrophone();
                boolean programUsesMicrophone = program != null && program.usesPhoneMicrophone();
                if ((previewUsesMicrophone || programUsesMicrophone) && microphone == null
                        && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED)
                    microphone = new MixerCameraInput.Microphone();
                else if (!previewUsesMicrophone && !programUsesMicrophone
                        && microphone != null) {
                    microphone.close();
                    microphone = null;
                    Arrays.fill(microphoneAudio, (byte) 0);
                }
                if (microphone != null) microphone.read(microphoneAudio);

                byte[] audio = null;
                // A program frame is JPEG-encoded only when new video arrived; otherwise the last
                // JPEG is sent again each tick, with a zero-filled audio block, so the output
                // keeps a steady 25 frames a second.
                if (program != null && output != null) {
                    boolean videoReady = program == preview ? previewVideo : program.video(now);
                    if (videoReady) latestProgramFrame =
                            encode(program.frame, jpegBuffer);
                    if (latestProgramFrame != null) {
                        audio = new byte[AUDIO_BYTES];
                        if (videoReady) program.audio(audio, microphoneAudio);
                        output.frame(latestProgramFrame, now);
                        output.cameraSamples(audio, now);
                        // When preview and program are the same Input, the program JPEG doubles as
                        // the preview image and its audio feeds meters and monitoring; otherwise
                        // audio is reset so the preview branch supplies it.
                        if (preview == program && videoReady) {
                            if (now >= nextPreview) showFrame(program.source, latestProgramFrame);
                        } else audio = null;
                    }
                }
                // An off-air preview writes its audio into the silence buffer, which then serves
                // as the audio for meters and monitoring on this tick.
                if (previewVideo && (preview != program || output == null)) {
                    preview.audio(silence, microphoneAudio);
                    if (now >= nextPreview)
                        showFrame(preview.source, encode(preview.frame, jpegBuffer));
                    audio = silence;
                }

                // Plays only when audio exists this tick and the preview is the monitored source;
                // phone-microphone audio is never played back.
                Source wantedMonitor = monitoredSource;
                if (audio == null || preview == null || preview.source != wantedMonitor
                        || preview.usesPhoneMicrophone()) wantedMonitor = null;
                // A change of monitored source closes the player, so the new source starts fresh.
                if (wantedMonitor != monitorSource) {
                    monitor.close();
                    monitorSource = wantedMonitor;
                }
                if (wantedMonitor != null) {
                    try {
                        monitor.play(audio);
                    } catch (IllegalStateException | IllegalArgumentException e) {
                        monitor.close();
                        Source failedSource = wantedMonitor;
                        runOnUiThread(() -> {
                            if (monitoredSource != failedSource) return;
                            stopMonitor();
                            Toast.makeText(NdiMixerActivity.this,
                                    e.getMessage(), Toast.LENGTH_SHORT).show();
                        });
                    }
                }
                // Takes absolute 16-bit peaks per channel; for example bytes 0x00 0x80 give −32768
                // and a peak of 32768. Peaks build up over ticks until the next meter update.
                if (audio != null) for (int i = 0; i < audio.length; i += 4) {
                    short left = (short) ((audio[i] & 0xff) | (audio[i + 1] << 8));
                    short right = (short) ((audio[i + 2] & 0xff) | (audio[i + 3] << 8));
                    peakLeft = Math.max(peakLeft, Math.abs(left));
                    peakRight = Math.max(peakRight, Math.abs(right));
                }
                // Every 240 ms, six ticks, the meters are refreshed and the peaks restart; preview
                // frames use the same gate.
                if (now >= nextPreview) {
                    if (audio != null && preview != null) {
                        boolean phoneMicrophone = preview.usesPhoneMicrophone();
                        String label = phoneMicrophone
                                ? (microphone != null
                                ? "Telefonmikrofon" : "Mikrofonadgang mangler")
                                : (preview.canon != null
                                ? preview.canon.audioLabel() : "NDI-lyd");
                        // Phone-microphone audio is reported as not monitorable, which also stops
                        // monitoring of that source.
                        showMeters(preview.source, label, !phoneMicrophone,
                                peakLeft, peakRight);
                    }
                    nextPreview = now + 240L;
                    peakLeft = 0;
                    peakRight = 0;
                }
                // The deadline advances by 40 ms; after an overrun it resets to now, so the loop
                // never bursts to catch up and sleeps zero when late.
                nextFrame += FRAME_MS;
                long afterWork = SystemClock.elapsedRealtime();
                if (nextFrame < afterWork) nextFrame = afterWork;
                SystemClock.sleep(nextFrame - afterWork);
            }
        } finally {
            // Closes each Input exactly once, checking the shared preview, program and reusable
            // references.
            if (microphone != null) microphone.close();
            monitor.close();
            if (output != null) output.close();
            if (program != null && program != preview && program != reusable) program.close();
            if (preview != null && preview != reusable) preview.close();
            if (reusable != null) reusable.close();
        }
    }

    /**
     * Wraps one backend (phone camera, Canon USB or NDI receiver) behind a common video and audio
     * interface; frame is a reused 960×540 bitmap that each video poll overwrites. ready holds the
     * video state last reported, and error is sticky once set.
     */
    private final class Input implements AutoCloseable {
        final Source source;
        final MixerCameraInput camera;
        final NdiReceiver receiver;
        final MixerCanonInput canon;
        final Bitmap frame = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        boolean ready;
        String error;
        /**
         * Starting at −1000 means a camera or NDI source counts as silent until its first frame:
         * with elapsedRealtime at least 0, now minus −1000 is at least 1000, never below 400.
         */
        private long cameraFrameAt = -1000;

        Input(Source source, String runtimePath) throws IOException {
            this.source = source;
            if (source.isCamera()) {
                // The display rotation index 0 to 3 becomes degrees, e.g. 1 gives 90.
                int rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
                camera = new MixerCameraInput(getSystemService(CameraManager.class),
                        source.cameraId, rotation);
                receiver = null;
                canon = null;
            } else if (source.usb != null) {
                canon = new MixerCanonInput(getSystemService(UsbManager.class), source.usb);
                camera = null;
                receiver = null;
            } else {
                canon = null;
                // The NDI codec libraries are loaded before the receiver is created.
                NdiRuntime.loadHxCodecs(getApplicationContext());
                receiver = new NdiReceiver(runtimePath, source.name, source.address);
                camera = null;
            }
        }

        /**
         * Canon reports whether its frame is recent; a camera or NDI source counts as live for
         * 400 ms after its last frame, so with a frame at 1000 ms, ticks up to 1399 ms return true
         * and 1400 ms returns false.
         */
        boolean video(long now) {
            if (error != null) return false;
            if (receiver != null) {
                if (receiver.video(frame)) cameraFrameAt = now;
                return now - cameraFrameAt < 400;
            }
            if (canon != null) {
                // The Canon error is copied on every poll, so it becomes sticky the first time it
                // appears.
                error = canon.error();
                return error == null && canon.video(frame, now);
            }
            try {
                if (camera.video(frame)) cameraFrameAt = now;
                return now - cameraFrameAt < 400;
            } catch (IOException | RuntimeException e) {
                error = e.getMessage() != null
                        ? e.getMessage() : "Kameraet blev afbrudt";
                return false;
            }
        }

        /**
         * Phone cameras always use the phone microphone; the Canon decides for itself.
         */
        boolean usesPhoneMicrophone() {
            return camera != null || (canon != null && canon.usesPhoneMicrophone());
        }

        /**
         * Phone-microphone inputs copy the shared microphone block, which has the same AUDIO_BYTES
         * length as output.
         */
        void audio(byte[] output, byte[] microphone) {
            if (usesPhoneMicrophone()) System.arraycopy(microphone, 0, output, 0, output.length);
            else if (canon != null) canon.audio(output);
            else receiver.audio(output);
        }

        /**
         * Recycles the frame bitmap, so the Input must not be polled after closing.
         */
        @Override public void close() {
            if (receiver != null) receiver.close();
            if (camera != null) camera.close();
            if (canon != null) canon.close();
            frame.recycle();
        }
    }

    /**
     * Reuses one buffer for every encode; toByteArray returns a new array, so earlier frames stay
     * intact when the buffer is reset.
     */
    private byte[] encode(Bitmap source, ByteArrayOutputStream buffer) {
        buffer.reset();
        source.compress(Bitmap.CompressFormat.JPEG, 80, buffer);
        return buffer.toByteArray();
    }

    /**
     * Ignored if the source is no longer selected; take needs a ready preview and no pending stop,
     * and losing readiness also stops monitoring of that source and resets the meters.
     */
    private void updateStatus(Source source, String message) {
        runOnUiThread(() -> {
            if (closed || selected != source) return;
            status.setText(message);
            boolean ready = previewReady == source;
            take.setEnabled(ready && stopRequest == null);
            monitorButton.setEnabled(ready && !source.isCamera());
            if (!ready) {
                if (monitoredSource == source) stopMonitor();
                resetMeters("Kildelyd · afventer lyddata");
            }
        });
    }

    private void resetMeters(String label) {
        audioStatus.setText(label);
        leftMeter.setProgress(0);
        rightMeter.setProgress(0);
    }

    /**
     * Converts peaks to dBFS as 20·log10(peak/32768), with a floor of 1 giving about −90; for
     * example 16384 gives −6 dBFS and a bar of 54, while silence gives −90, clamped to 0.
     */
    private void showMeters(Source source, String label, boolean canMonitor,
                            int left, int right) {
        int leftDb = (int) Math.round(20 * Math.log10(Math.max(1, left) / 32768.0));
        int rightDb = (int) Math.round(20 * Math.log10(Math.max(1, right) / 32768.0));
        runOnUiThread(() -> {
            if (closed || selected != source || previewReady != source) return;
            leftMeter.setProgress(Math.max(0, leftDb + 60));
            rightMeter.setProgress(Math.max(0, rightDb + 60));
            if (!canMonitor && monitoredSource == source) stopMonitor();
            monitorButton.setEnabled(canMonitor);
            audioStatus.setText(label + " · V " + leftDb + " / H " + rightDb + " dBFS");
        });
    }

    /**
     * Decodes on the mixer thread and drops the frame if one is already queued; a bitmap that
     * arrives after the selection changed is recycled instead of shown.
     */
    private void showFrame(Source source, byte[] jpeg) {
        if (!previewPending.compareAndSet(false, true)) return;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        runOnUiThread(() -> {
            previewPending.set(false);
            if (bitmap == null) return;
            if (closed || selected != source) bitmap.recycle();
            else preview.setImageBitmap(bitmap);
        });
    }

    /**
     * Acts only if the failing profile is still the current request, so an old output's failure
     * cannot stop a newer one.
     */
    private void failOutput(ProfileStore.Profile output, String message) {
        runOnUiThread(() -> {
            if (closed || outputRequest != output) return;
            stopOutput();
            setOptionalStatus(outputStatus,
                    message == null ? "Udsendelsen stoppede" : message);
        });
    }

    @Override protected void onStop() {
        // Monitoring ends when the activity leaves the screen; the broadcast itself keeps running.
        stopMonitor();
        super.onStop();
    }

    @Override protected void onDestroy() {
        stopMonitor();
        // Set before teardown so the loop ends on its next check and its posted updates do
        // nothing.
        closed = true;
        // The receiver is only registered when onCreate got past loading the profiles.
        if (root != null) unregisterReceiver(usbPermission);
        // The service is ended here only if an output was live or still stopping.
        if (outputRequest != null || stopRequest != null) BroadcastService.end(this);
        if (nsd != null && discovering) nsd.stopServiceDiscovery(discovery);
        super.onDestroy();
    }
}
