/*
 * Runs a live video source, either as a preview alone or streamed to a profile's destination, and
 * builds its whole interface in code. The user picks a source: a phone camera through Camera2, a
 * USB video device, the USB camera matched by isCanon60D, or a sonyWifi login. findCamera then
 * asks for camera, USB and microphone permission as each source needs, and openCamera starts a
 * background capture thread. That thread pulls frames from a VideoInput and feeds them to a
 * CaptureOutput (NdiStream, VdoStream or SrtStream) chosen from the profile, while startMeter
 * threads read audio into the same output. The threads share the volatile running flag, the stream
 * field and captureGeneration, and a worker whose generation is no longer current leaves the
 * interface alone.
 */
package dk.selrelin.mediepartisan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class MainActivity extends Activity {

	/**
	 * Action of the broadcast PendingIntent handed to UsbManager.requestPermission; the
	 * permissions receiver is registered for this same action, and setPackage keeps the broadcast
	 * inside this app.
	 */
	private static final String USB_PERMISSION = "dk.selrelin.mediepartisan.USB_PERMISSION";
	/**
	 * Vendor and product IDs compared by isCanon60D; when no source is selected, findCamera scans
	 * the attached USB devices for this pair.
	 */
	private static final int CANON_VENDOR = 0x04a9;
	private static final int EOS_60D_PRODUCT = 0x3215;
	/**
	 * CAMERA_PERMISSION is a permission request code (the microphone request uses the literal 1),
	 * while IMPORT_NDI and NDI_MIXER tell results apart in onActivityResult after ProfileEditor
	 * has declined them.
	 */
	private static final int CAMERA_PERMISSION = 3;
	private static final int IMPORT_NDI = 2;
	private static final int NDI_MIXER = 4;

	private UsbManager usb;
	private CameraManager cameras;
	/**
	 * Device whose USB permission dialog is open; set by requestUsbCamera and cleared by the
	 * receiver, and while it is non-null the mixer button refuses to open.
	 */
	private UsbDevice awaitingUsb;
	private boolean awaitingCameraPermission;
	/**
	 * Read by the capture, preview and audio threads; openCamera sets it, and stopCapture or the
	 * end of capture clears it, which is what ends every worker loop.
	 */
	private volatile boolean running;
	private boolean awaitingMicrophone;
	/**
	 * With awaitingMicrophone, holds the device chosen in openCamera while the RECORD_AUDIO dialog
	 * is open, so the permission result can start the workers for the same device.
	 */
	private UsbDevice pendingCamera;
	private LinearLayout layout;
	private ImageView preview;
	private ScrollView controls;
	private TextView status;
	private Button selectCamera;
	private TextView audioStatus;
	private ProgressBar meter;
	private ProgressBar rightMeter;
	private TextView streamStatus;
	private Button selectProfile;
	private Button editProfiles;
	private Button start;
	private Button startStream;
	private Button stop;
	/**
	 * Bitmap decoding for the preview runs on this looper thread, so neither the capture loop nor
	 * the UI thread does it.
	 */
	private HandlerThread previewThread;
	private Handler previewDecoder;
	/**
	 * Bumped once per openCamera. Each worker copies the value at start and drops UI updates, or
	 * stops, once it differs, so a slow thread from an earlier session cannot touch the current
	 * one.
	 */
	private volatile long captureGeneration;
	private ProfileStore profileStore;
	private ProfileStore.State profiles;
	private ProfileEditor profileEditor;
	private FrameLayout root;
	/**
	 * cameraId, selectedUsb, externalCamera and sonyWifi together describe the chosen source;
	 * findCamera prefers sonyWifi, then cameraId or selectedUsb, and scans for the isCanon60D
	 * camera only when all of these are unset.
	 */
	private String cameraId;
	private UsbDevice selectedUsb;
	private boolean externalCamera;
	private SonyWifiInput.Login sonyWifi;
	/**
	 * Null when the preview button started the session; non-null means a stream is wanted, which
	 * changes permission handling and makes audio failures fatal.
	 */
	private ProfileStore.Profile destinationProfile;
	/**
	 * Written by the capture thread and read by the audio threads and stopCapture; readers copy it
	 * to a local first because it can be set to null at any moment.
	 */
	private volatile CaptureOutput stream;
	/**
	 * Set by stopCapture so the capture thread's final UI update knows the stop was asked for and
	 * keeps the stream status text as it is.
	 */
	private boolean closing;
	/**
	 * Re-posted on every live level by showLiveAudio, so it only fires after 700 ms with no audio
	 * data and then clears both meters.
	 */
	private final Runnable audioDataTimeout = () -> {
		if (running) {
			audioStatus.setText("Venter på lyddata…");
			meter.setProgress(0);
			rightMeter.setProgress(0);
		}
	};
	/**
	 * Keeps at most one preview decode in flight: the capture loop claims it with compareAndSet,
	 * and it is released on the UI thread after the decode, or at once if the post is refused.
	 */
	private final AtomicBoolean framePending = new AtomicBoolean();

	private final BroadcastReceiver permissions = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive with no request open are ignored. awaitingUsb is cleared
			// before any check so a repeated broadcast cannot open the camera twice. A denial also
			// arrives here, so hasPermission decides the outcome.
			if (awaitingUsb == null) return;
			UsbDevice requested = awaitingUsb;
			awaitingUsb = null;
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (requested.equals(device) && usb.hasPermission(device)) {
				openCamera(device);
			} else {
				status.setText("USB-adgang blev afvist");
				setStartEnabled(true);
			}
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		usb = getSystemService(UsbManager.class);
		cameras = getSystemService(CameraManager.class);
		profileStore = new ProfileStore(this);
		// A failed load leaves profiles null; refreshProfile then shows a failure text, and
		// setStartEnabled keeps the profile and stream buttons disabled.
		try {
			profiles = profileStore.load();
		} catch (Exception e) {
			profiles = null;
		}
		// The editor gets a supplier rather than the state, so it always sees the profiles as last
		// saved, and it writes changes back through saveProfiles.
		profileEditor = new ProfileEditor(
				this, () -> profiles, this::saveProfiles, this::pickNdiRuntime, false);
		profileEditor.restorePending(bundle);
		previewThread = new HandlerThread("Video preview");
		previewThread.start();
		previewDecoder = new Handler(previewThread.getLooper());
		layout = new LinearLayout(this);
		layout.setPadding(dp(8), dp(8), dp(8), dp(8));
		preview = new ImageView(this);
		preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layout.addView(preview);
		controls = new ScrollView(this);
		controls.setFillViewport(true);
		layout.addView(controls);
		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		controls.addView(panel);
		status = new TextView(this);
		status.setText("Tilslut Canon 60D med et USB-datakabel og en OTG-adapter.");
		panel.addView(status);
		selectCamera = new Button(this);
		selectCamera.setAllCaps(false);
		selectCamera.setText("Kamera · Canon 60D (USB)");
		selectCamera.setOnClickListener(view -> chooseCamera());
		panel.addView(selectCamera);
		Button mixer = new Button(this);
		mixer.setAllCaps(false);
		mixer.setText("Videomixer");
		mixer.setOnClickListener(view -> {
			// The mixer opens only when nothing is capturing, closing or waiting on a permission
			// dialog.
			if (running || closing || awaitingUsb != null || awaitingCameraPermission) {
				streamStatus.setText("Stop den aktive optagelse, før du åbner Videomixer");
				return;
			}
			startActivityForResult(new Intent(this, NdiMixerActivity.class), NDI_MIXER);
		});
		panel.addView(mixer);
		audioStatus = new TextView(this);
		audioStatus.setText("Sendelyd · afventer start");
		panel.addView(audioStatus);
		meter = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// Range 0 to 60 matches the dBFS scale used by showAudioLevel, which adds 60, so -60 dBFS
		// is empty and 0 dBFS is full.
		meter.setMax(60);
		meter.setImportantForAccessibility(ProgressBar.IMPORTANT_FOR_ACCESSIBILITY_NO);
		panel.addView(meter);
		rightMeter = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		rightMeter.setMax(60);
		rightMeter.setImportantForAccessibility(ProgressBar.IMPORTANT_FOR_ACCESSIBILITY_NO);
		rightMeter.setVisibility(View.GONE);
		panel.addView(rightMeter);
		streamStatus = new TextView(this);
		panel.addView(streamStatus);
		selectProfile = new Button(this);
		selectProfile.setAllCaps(false);
		selectProfile.setOnClickListener(view -> chooseProfile());
		panel.addView(selectProfile);
		editProfiles = new Button(this);
		editProfiles.setText("Administrer profiler");
		editProfiles.setOnClickListener(view -> profileEditor.manageProfiles());
		panel.addView(editProfiles);
		LinearLayout buttons = new LinearLayout(this);
		start = new Button(this);
		start.setText("Vis kamera");
		start.setOnClickListener(view -> findCamera(null));
		buttons.addView(start, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		startStream = new Button(this);
		startStream.setText("Start");
		startStream.setOnClickListener(view -> {
			// The encoder or NdiStream from the previous session can still be shutting down after
			// capture has ended; a new start is refused until they are gone.
			if (SrtStream.isEncoderActive() || NdiStream.isActive()) {
				streamStatus.setText("Vent, mens forbindelsen lukker");
				return;
			}
			// setStartEnabled only enables this button when profiles and a current profile exist,
			// so current() is non-null here.
			ProfileStore.Profile profile = profiles.current();
			// An NDI profile needs the imported runtime file; without it the file picker opens
			// instead of a capture.
			if (profile.output == ProfileStore.Output.NDI && !NdiRuntime.file(this).isFile()) {
				streamStatus.setText("Importér Android-filen libndi.so for at bruge NDI.");
				pickNdiRuntime();
				return;
			}
			findCamera(profile);
		});
		buttons.addView(startStream, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		stop = new Button(this);
		stop.setText("Stop");
		stop.setEnabled(false);
		stop.setOnClickListener(view -> stopCapture());
		buttons.addView(stop, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		panel.addView(buttons);
		arrangePreview(getResources().getConfiguration());
		root = new FrameLayout(this);
		root.addView(layout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		setContentView(root);
		// The remembered source is restored before refreshProfile and setStartEnabled so the first
		// screen already shows the last camera that delivered frames.
		restoreLastCamera();
		refreshProfile();
		setStartEnabled(true);
		IntentFilter filter = new IntentFilter(USB_PERMISSION);
		// From API 33 a receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED keeps
		// this one private to the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(permissions, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(permissions, filter);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Only the layout is rearranged here; the activity, and any capture it runs, keeps going.
		arrangePreview(configuration);
	}

	/**
	 * Landscape puts controls to the right at min(340, 2/5 of screen width) dp, so a 640 dp wide
	 * screen gives 256 dp and a 1000 dp screen 340 dp, and the preview takes the remaining width
	 * by weight 1. Portrait stacks them, with the preview taking the remaining height.
	 */
	private void arrangePreview(Configuration configuration) {
		boolean sideBySide = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
		layout.setOrientation(sideBySide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		preview.setLayoutParams(sideBySide
				? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)
				: new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		LinearLayout.LayoutParams controlLayout = sideBySide
				? new LinearLayout.LayoutParams(dp(Math.min(340, configuration.screenWidthDp * 2 / 5)), MATCH_PARENT)
				: new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		if (sideBySide) controlLayout.setMarginStart(dp(12));
		controls.setLayoutParams(controlLayout);
	}

	private int dp(int value) {
		// Converts dp to pixels with rounding, e.g. 8 dp at density 2.75 gives 22 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private void showAudioLevel(String message, double leftDb, Double rightDb) {
		audioStatus.setText(message);
		// Levels are offset by 60 onto the 0 to 60 meter, so -20 dBFS shows as 40. The right meter
		// is hidden when rightDb is null, which marks mono audio.
		meter.setProgress((int) Math.round(leftDb + 60));
		rightMeter.setVisibility(rightDb == null ? View.GONE : View.VISIBLE);
		rightMeter.setProgress(rightDb == null ? 0 : (int) Math.round(rightDb + 60));
	}

	private void showLiveAudio(String message, double leftDb, Double rightDb) {
		showAudioLevel(message, leftDb, rightDb);
		// Re-arming the timeout here means the meters fall back to waiting as soon as live updates
		// stop for 700 ms.
		audioStatus.removeCallbacks(audioDataTimeout);
		audioStatus.postDelayed(audioDataTimeout, 700);
	}

	private void resetAudioLevel() {
		audioStatus.removeCallbacks(audioDataTimeout);
		showAudioLevel("Sendelyd · afventer start", -60, null);
	}

	/**
	 * Shows one of three states: failed store, empty list prompting to create a profile, or the
	 * current profile's name with its output label.
	 */
	private void refreshProfile() {
		ProfileStore.State state = this.profiles;
		ProfileStore.Profile active = state == null ? null : state.current();
		if (profiles == null) {
			selectProfile.setText("Profiler kunne ikke åbnes");
		} else {
			selectProfile.setText(active == null ? "Opret profil"
					: active.name + " · " + active.output.label);
		}
	}

	/**
	 * The in-memory state is replaced only after the write succeeds, so a failed save leaves it
	 * matching what is stored; the boolean tells the chooser whether to close its dialog.
	 */
	private boolean saveProfiles(List<ProfileStore.Profile> profiles, int selected) {
		ProfileStore.State next = new ProfileStore.State(profiles, selected);
		try {
			profileStore.save(next);
		} catch (Exception e) {
			Toast.makeText(this, "Profilerne kunne ikke gemmes", Toast.LENGTH_LONG).show();
			return false;
		}
		this.profiles = next;
		refreshProfile();
		setStartEnabled(true);
		return true;
	}

	/**
	 * The first offset entries stay null for the caller to fill; with offset 1 and three profiles
	 * the array has length 4, with names at 1 to 3.
	 */
	private String[] profileNames(int offset) {
		String[] names = new String[profiles.profiles.size() + offset];
		for (int index = 0; index < profiles.profiles.size(); index++) {
			names[index + offset] = profiles.profiles.get(index).name;
		}
		return names;
	}

	private void chooseProfile() {
		// An empty list goes straight to creating a profile, since there is nothing to choose
		// from.
		if (profiles.profiles.isEmpty()) {
			profileEditor.chooseProfileType();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("Vælg profil")
				.setSingleChoiceItems(profileNames(0), profiles.selected, (dialog, index) -> {
					// Tapping the current profile just closes the dialog; another choice is saved
					// first, and the dialog stays open if that save fails.
					if (index != profiles.selected && !saveProfiles(profiles.profiles, index)) return;
					dialog.dismiss();
				})
				.setNeutralButton("Ny profil", (dialog, index) -> profileEditor.chooseProfileType())
				.setNegativeButton("Luk", null)
				.show();
	}

	private void pickNdiRuntime() {
		Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		request.addCategory(Intent.CATEGORY_OPENABLE);
		// Any MIME type is allowed because the runtime is a plain library file; the result returns
		// through IMPORT_NDI.
		request.setType("*/*");
		startActivityForResult(request, IMPORT_NDI);
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (profileEditor != null) profileEditor.savePending(out);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// The profile editor gets the first chance at every result. After the mixer returns,
		// profiles are reloaded from the store and the start buttons are enabled only if no
		// capture is running or closing.
		if (profileEditor.onActivityResult(request, result, data)) return;
		if (request == NDI_MIXER) {
			try {
				profiles = profileStore.load();
			} catch (Exception e) {
				profiles = null;
			}
			refreshProfile();
			setStartEnabled(!running && !closing);
			return;
		}
		// Only a successful pick carrying a URI is imported; cancelled or empty results are
		// ignored.
		if (request != IMPORT_NDI || result != RESULT_OK || data == null || data.getData() == null) return;
		Uri source = data.getData();
		// The copy runs on its own thread; the result is shown only if the activity still exists,
		// and the failure text names NdiRuntime.abi() so the user can pick the matching build.
		new Thread(() -> {
			String message;
			try {
				NdiRuntime.importLibrary(getApplicationContext(), source);
				message = "NDI-runtime importeret";
			} catch (IOException | RuntimeException e) {
				message = "NDI-runtime kunne ikke importeres. Vælg libndi.so til Android ("
						+ NdiRuntime.abi() + ").";
			}
			String resultMessage = message;
			runOnUiThread(() -> {
				if (isDestroyed()) return;
				streamStatus.setText(resultMessage);
				Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();
			});
		}, "NDI runtime import").start();
	}

	/**
	 * The profile buttons also need loaded profiles, and streaming additionally needs a current
	 * profile; the preview and source buttons depend only on the flag.
	 */
	private void setStartEnabled(boolean enabled) {
		start.setEnabled(enabled);
		selectCamera.setEnabled(enabled);
		selectProfile.setEnabled(enabled && profiles != null);
		editProfiles.setEnabled(enabled && profiles != null);
		startStream.setEnabled(enabled && profiles != null && profiles.current() != null);
	}

	/**
	 * True only for the exact vendor and product ID pair above.
	 */
	static boolean isCanon60D(UsbDevice device) {
		return device.getVendorId() == CANON_VENDOR && device.getProductId() == EOS_60D_PRODUCT;
	}

	/**
	 * Builds four parallel lists indexed by dialog row: row 0 is the default USB camera with null
	 * id and device, then Camera2 cameras, then supported USB video devices, an optional
	 * placeholder, and the sonyWifi row last. The preselected row follows the current cameraId or
	 * selectedUsb, or the sonyWifi row when a login exists.
	 */
	private void chooseCamera() {
		List<String> camera = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		List<UsbDevice> usbDevices = new ArrayList<>();
		List<Boolean> external = new ArrayList<>();
		camera.add(null);
		usbDevices.add(null);
		labels.add("Canon 60D (USB)");
		external.add(false);
		int selected = 0;
		boolean androidInputs = false;
		try {
			// A missing CameraManager yields no Android rows; cameras with no or unknown lens
			// facing are skipped.
			for (String id : cameras == null ? new String[0] : cameras.getCameraIdList()) {
				Integer facing = cameras.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
				if (facing == null) continue;
				String label;
				switch (facing) {
					case CameraCharacteristics.LENS_FACING_BACK:
						label = "Telefonens bagkamera";
						break;
					case CameraCharacteristics.LENS_FACING_FRONT:
						label = "Telefonens frontkamera";
						break;
					case CameraCharacteristics.LENS_FACING_EXTERNAL:
						label = "USB / HDMI-capture via Android";
						androidInputs = true;
						break;
					default:
						continue;
				}
				// labels.size() before the add is the index the new row will receive.
				if (id.equals(cameraId)) selected = labels.size();
				camera.add(id);
				usbDevices.add(null);
				external.add(facing == CameraCharacteristics.LENS_FACING_EXTERNAL);
				labels.add(label + " · " + id);
			}
		} catch (CameraAccessException e) {
			status.setText("Androids kameraer kunne ikke læses: " + e.getMessage());
		}
		for (UsbDevice device : attachedUsbDevices()) {
			if (!UsbVideoInput.supports(device)) continue;
			if (device.equals(selectedUsb)) selected = labels.size();
			camera.add(null);
			usbDevices.add(device);
			external.add(true);
			String productName = device.getProductName();
			if (productName == null) productName = "UVC";
			labels.add(String.format(Locale.ROOT, "USB / HDMI-capture · %s (%04x:%04x, #%d)",
					productName, device.getVendorId(), device.getProductId(), device.getDeviceId()));
			androidInputs = true;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("Vælg videokilde");
		// With no external input, a placeholder row is added with null id and null device; the
		// click handler tells it apart from row 0 by which > 0 and shows a hint instead of
		// selecting it.
		if (!androidInputs) {
			camera.add(null);
			usbDevices.add(null);
			external.add(true);
			labels.add(usb == null ? "USB / HDMI-capture · USB-host er utilgængelig"
					: "USB / HDMI-capture · ingen adapter fundet");
		}
		int sonyIndex = labels.size();
		labels.add(sonyWifi == null
				? "Sony PC Remote (Wi-Fi)"
				: "Sony PC Remote (Wi-Fi) · " + sonyWifi.address);
		if (sonyWifi != null) selected = sonyIndex;
		ListView options = dialog.setSingleChoiceItems(labels.toArray(new String[0]), selected, (choice, which) -> {
			choice.dismiss();
			// The sonyWifi row opens the address form and leaves the current source untouched
			// until a login is approved there.
			if (which == sonyIndex) {
				chooseSonyAddress();
				return;
			}
			if (which > 0 && camera.get(which) == null && usbDevices.get(which) == null) {
				status.setText(usb == null
						? "Denne enhed tilbyder ingen USB-host"
						: "Tilslut en UVC-capture-adapter via USB, og åbn kildevalget igen.");
				return;
			}
			// Any real choice clears sonyWifi, because findCamera would otherwise keep preferring
			// it. Row 0 sets both cameraId and selectedUsb to null, which makes findCamera scan
			// for the isCanon60D camera.
			sonyWifi = null;
			cameraId = camera.get(which);
			selectedUsb = usbDevices.get(which);
			externalCamera = external.get(which);
			selectCamera.setText("Kamera · " + labels.get(which));
			status.setText("Klar til at åbne " + labels.get(which));
		}).setNegativeButton("Luk", null).show().getListView();
		int initial = selected;
		// Posted so the list exists and can scroll the preselected row into view.
		options.post(() -> options.setSelection(initial));
	}

	/**
	 * Reads the lastCameraSource string written by rememberCamera, and its prefix picks the source
	 * type. The substring offsets 5 and 8 are the lengths of "sony:" and "android:". An Android id
	 * is restored only if the id still exists, and the stored "canon" value, like an empty one,
	 * restores nothing, leaving row 0.
	 */
	private void restoreLastCamera() {
		String source = getPreferences(MODE_PRIVATE).getString("lastCameraSource", "");
		if (source.startsWith("sony:")) {
			String address = source.substring(5);
			try {
				String fingerprint = getPreferences(MODE_PRIVATE)
						.getString("sonyWifiKey:" + address, "");
				sonyWifi = profileStore.loadSonyLogin(address, fingerprint);
				if (sonyWifi != null) {
					selectCamera.setText("Kamera · Sony PC Remote (Wi-Fi) · " + address);
					status.setText("Sony PC Remote · " + address);
				}
			} catch (Exception e) {
				status.setText("Det gemte Sony-login kunne ikke åbnes. Vælg kameraet igen.");
			}
			return;
		}
		if (source.startsWith("android:") && cameras != null) {
			String id = source.substring(8);
			try {
				if (Arrays.asList(cameras.getCameraIdList()).contains(id)) {
					Integer facing = cameras.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
					if (facing != null) {
						cameraId = id;
						externalCamera = facing == CameraCharacteristics.LENS_FACING_EXTERNAL;
						String label;
						if (facing == CameraCharacteristics.LENS_FACING_BACK) {
							label = "Telefonens bagkamera";
						} else if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
							label = "Telefonens frontkamera";
						} else {
							label = "USB / HDMI-capture via Android";
						}
						selectCamera.setText("Kamera · " + label);
						status.setText("Klar til at åbne " + label);
					}
				}
			} catch (CameraAccessException e) {
				status.setText("Det senest brugte Android-kamera er utilgængeligt.");
			}
			return;
		}
		if (source.startsWith("usb:")) {
			UsbDevice selected = null;
			for (UsbDevice device : attachedUsbDevices()) {
				if (!UsbVideoInput.supports(device) || !source.equals(usbSource(device))) continue;
				// Two attached devices with the same vendor and product pair are ambiguous, so
				// nothing is restored.
				if (selected != null) return;
				selected = device;
			}
			if (selected == null) return;
			selectedUsb = selected;
			externalCamera = true;
			String productName = selected.getProductName();
			selectCamera.setText("Kamera · USB / HDMI-capture" + (productName == null ? "" : " · " + productName));
			status.setText("Klar til at åbne USB / HDMI-capture");
		}
	}

	private static String usbSource(UsbDevice device) {
		// Uses decimal IDs without the device id, so it names a model rather than a socket, e.g.
		// vendor 1234 and product 5678 give "usb:1234:5678".
		return "usb:" + device.getVendorId() + ":" + device.getProductId();
	}

	private void chooseSonyAddress() {
		EditText address = new EditText(this);
		address.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
		address.setSingleLine(true);
		address.setHint("Kameraets IPv4-adresse");
		address.setText(getPreferences(MODE_PRIVATE).getString("sonyWifiAddress", ""));
		EditText username = new EditText(this);
		username.setSingleLine(true);
		username.setHint("Sony-brugernavn");
		EditText password = new EditText(this);
		password.setSingleLine(true);
		password.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.setHint("Sony-adgangskode");
		username.setAutofillHints("username");
		password.setAutofillHints("password");
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(address);
		form.addView(username);
		form.addView(password);
		// Fills the credentials for whatever address is typed, preferring the in-memory login when
		// the address matches it; otherwise it loads the stored login with the fingerprint
		// approved for that address. It runs on every edit of the address field.
		Runnable fillSaved = () -> {
			String rawAddress = address.getText().toString().trim();
			SonyWifiInput.Login login;
			try {
				String fingerprint = getPreferences(MODE_PRIVATE)
						.getString("sonyWifiKey:" + rawAddress, "");
				login = sonyWifi != null && rawAddress.equals(sonyWifi.address)
						? sonyWifi
						: profileStore.loadSonyLogin(rawAddress, fingerprint);
			} catch (Exception e) {
				password.setError("Det gemte login kunne ikke åbnes");
				login = null;
			}
			username.setText(login == null ? "" : login.username);
			password.setText(login == null ? "" : login.password);
		};
		fillSaved.run();
		address.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				fillSaved.run();
			}
			public void afterTextChanged(Editable text) {}
		});
		android.widget.CheckBox bluetooth = new android.widget.CheckBox(this);
		bluetooth.setText("Brug mikrofon fra Bluetooth-headset");
		bluetooth.setChecked(getPreferences(MODE_PRIVATE).getBoolean("sonyBluetoothMic", false));
		form.addView(bluetooth);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(form);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Sony PC Remote (Wi-Fi)")
				.setMessage("Brug PC Remote og oplysningerne fra Access Authen. Info på kameraet.")
				.setView(scroll)
				.setPositiveButton("Vælg", null)
				.setNegativeButton("Annuller", null)
				.create();
		dialog.show();
		// The listener is attached after show() in place of the builder's handler, so a validation
		// failure leaves the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
			String rawAddress = address.getText().toString().trim();
			String[] octets = rawAddress.split("\\.");
			// The pattern guarantees four groups of 1 to 3 digits, so parseInt cannot throw; the
			// range check then rejects values such as 192.168.1.300.
			boolean ipv4 = rawAddress.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")
					&& !Arrays.stream(octets).anyMatch(octet -> Integer.parseInt(octet) > 255);
			if (!ipv4) {
				address.setError("Indtast kameraets IPv4-adresse");
				return;
			}
			String user = username.getText().toString().trim();
			String pass = password.getText().toString();
			if (user.isEmpty() || pass.isEmpty()) {
				(user.isEmpty() ? username : password).setError("Udfyld feltet");
				return;
			}
			// Disabled while the fingerprint is read on a background thread, and enabled again
			// when either the error or the result comes back.
			button.setEnabled(false);
			new Thread(() -> {
				String fingerprint;
				try {
					fingerprint = SonyWifiInput.readFingerprint(rawAddress);
				} catch (IOException e) {
					runOnUiThread(() -> {
						if (!dialog.isShowing()) return;
						button.setEnabled(true);
						address.setError(e.getMessage());
					});
					return;
				}
				runOnUiThread(() -> {
					// Results are dropped if the activity or the dialog has gone away in the
					// meantime.
					if (isFinishing() || isDestroyed() || !dialog.isShowing()) return;
					button.setEnabled(true);
					// Empty when this address has never been approved.
					String approvedKey = getPreferences(MODE_PRIVATE)
							.getString("sonyWifiKey:" + rawAddress, "");
					Runnable approve = () -> {
						if (!dialog.isShowing()) return;
						// A changed fingerprint is stored and the saved login is reloaded instead of selecting the camera.
						if (!approvedKey.isEmpty() && !fingerprint.equals(approvedKey)) {
							getPreferences(MODE_PRIVATE).edit()
									.putString("sonyWifiKey:" + rawAddress, fingerprint).apply();
							if (sonyWifi != null && rawAddress.equals(sonyWifi.address)) sonyWifi = null;
							fillSaved.run();
							if (password.length() == 0) password.requestFocus();
							return;
						}
						// This point is reached only when the key matches or none was stored; the
						// Bluetooth choice is then saved and the camera selected. After a changed
						// key has been stored, pressing the button again reads a matching
						// fingerprint and comes straight here.
						getPreferences(MODE_PRIVATE).edit()
								.putBoolean("sonyBluetoothMic", bluetooth.isChecked()).apply();
						selectSonyCamera(rawAddress, user, pass, fingerprint);
						dialog.dismiss();
					};
					// A fingerprint equal to the approved one needs no confirmation; otherwise the
					// fingerprint is shown for comparison before approve runs.
					if (fingerprint.equals(approvedKey)) {
						approve.run();
						return;
					}
					String title = approvedKey.isEmpty()
							? "Godkend Sony-kamera" : "Kameraets fingeraftryk er ændret";
					new AlertDialog.Builder(this)
							.setTitle(title)
							.setMessage("Sammenlign med fingeraftrykket i kameraets Access Authen. Info. "
									+ "Godkend kun, hvis de er ens.\n\n" + fingerprint)
							.setNegativeButton("Annuller", null)
							.setPositiveButton("Godkend kamera", (confirmation, which) -> approve.run())
							.show();
				});
			}, "Sony camera identity").start();
		});
	}

	private void selectSonyCamera(String address, String username,
			String password, String fingerprint) {
		// Only the address and fingerprint are stored here; rememberCamera saves the login through
		// profileStore once the camera has delivered its first frame. The other source fields are
		// cleared so findCamera takes this path.
		sonyWifi = new SonyWifiInput.Login(address, username, password, fingerprint);
		getPreferences(MODE_PRIVATE).edit()
				.putString("sonyWifiAddress", address)
				.putString("sonyWifiKey:" + address, fingerprint)
				.apply();
		cameraId = null;
		selectedUsb = null;
		externalCamera = false;
		selectCamera.setText("Kamera · Sony PC Remote (Wi-Fi) · " + address);
		status.setText("Sony PC Remote · " + address);
	}

	private Collection<UsbDevice> attachedUsbDevices() {
		return usb == null ? Collections.emptyList() : usb.getDeviceList().values();
	}

	/**
	 * Called from the capture thread on the first frame, so only a source that actually delivered
	 * images is remembered. If the login cannot be saved, lastCameraSource keeps its previous
	 * value.
	 */
	private void rememberCamera(UsbDevice device, String androidCamera,
			SonyWifiInput.Login sony) {
		String source;
		if (sony != null) {
			source = "sony:" + sony.address;
			try {
				profileStore.saveSonyLogin(sony);
			} catch (Exception e) {
				runOnUiThread(() -> streamStatus.setText("Kameraet virker, men Sony-login kunne ikke gemmes."));
				return;
			}
		} else if (androidCamera != null) {
			source = "android:" + androidCamera;
		} else if (device == null || isCanon60D(device)) {
			source = "canon";
		} else {
			source = usbSource(device);
		}
		getPreferences(MODE_PRIVATE).edit().putString("lastCameraSource", source).apply();
	}

	/**
	 * A null profile means preview only. sonyWifi needs no Android permission; Camera2 and USB
	 * video sources need CAMERA first; otherwise the first attached isCanon60D device goes through
	 * the USB permission flow.
	 */
	private void findCamera(ProfileStore.Profile profile) {
		destinationProfile = profile;
		streamStatus.setText("");
		if (sonyWifi != null) {
			setStartEnabled(false);
			openCamera(null);
			return;
		}
		if (cameraId != null || selectedUsb != null) {
			setStartEnabled(false);
			if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				openSelectedCamera();
			} else {
				awaitingCameraPermission = true;
				requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
			}
			return;
		}
		for (UsbDevice device : attachedUsbDevices()) {
			if (isCanon60D(device)) {
				setStartEnabled(false);
				requestUsbCamera(device);
				return;
			}
		}
		status.setText("Canon 60D blev ikke fundet. Kontrollér USB-kabel og OTG.");
	}

	private void openSelectedCamera() {
		if (selectedUsb == null) {
			openCamera(null);
			return;
		}
		// The device is looked up again by name, and the capture proceeds only if the stored
		// device is still attached and equal to what is found there.
		UsbDevice current = usb.getDeviceList().get(selectedUsb.getDeviceName());
		if (selectedUsb.equals(current)) {
			requestUsbCamera(selectedUsb);
		} else {
			status.setText("USB-capture er afbrudt. Tilslut adapteren, og vælg den igen.");
			setStartEnabled(true);
		}
	}

	private void requestUsbCamera(UsbDevice device) {
		if (usb.hasPermission(device)) {
			openCamera(device);
			return;
		}
		awaitingUsb = device;
		Intent intent = new Intent(USB_PERMISSION).setPackage(getPackageName());
		// From API 31 the PendingIntent must state its mutability; it is mutable because the
		// system adds the device and the grant result as extras to the broadcast.
		int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		usb.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | mutable));
	}

	/**
	 * Refuses a second start, then bumps the generation so older workers go quiet. Camera audio
	 * requested by the profile needs no microphone, and a granted microphone starts with audio. A
	 * preview of a phone camera starts silent. Every other case asks for RECORD_AUDIO, e.g. a
	 * preview of an external capture device, whose audio comes through AudioRecord.
	 */
	private void openCamera(UsbDevice device) {
		if (running || closing || isFinishing()) return;
		captureGeneration++;
		running = true;
		preview.setImageDrawable(null);
		streamStatus.setText("");
		stop.setEnabled(true);
		boolean canon = device != null && isCanon60D(device);
		status.setText(canon ? "Åbner Canon Live View…" : "Åbner videokilde…");
		boolean cameraAudio = canon
				&& destinationProfile != null
				&& destinationProfile.cameraAudio;
		showAudioLevel(cameraAudio
						? "Sendelyd · venter på Canon USB-lyd"
						: externalCamera ? "HDMI-lyd · afventer lyd" : "Telefonmikrofon · afventer lyd",
				-60, null);
		if (cameraAudio) {
			startCaptureWorkers(device, false);
			return;
		}
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			startCaptureWorkers(device, true);
			return;
		}
		if (destinationProfile == null && !canon && !externalCamera) {
			startCaptureWorkers(device, false);
			return;
		}
		pendingCamera = device;
		awaitingMicrophone = true;
		requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
	}

	private void startCaptureWorkers(UsbDevice device, boolean audio) {
		// Every field the worker needs is copied here on the UI thread, so later changes to the
		// selection cannot alter a running session.
		long generation = captureGeneration;
		ProfileStore.Profile profile = destinationProfile;
		// Display rotation constants 0 to 3 times 90 give degrees, e.g. ROTATION_270 (3) gives
		// 270.
		int rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
		String androidCamera = cameraId;
		SonyWifiInput.Login sony = sonyWifi;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		String sessionText = preferences.getString("sonyWifiIdentity", null);
		// The session UUID is stored only when sonyWifi is used, so that source keeps one identity
		// across runs; other sources get a fresh, unsaved value.
		UUID session = sessionText == null ? UUID.randomUUID() : UUID.fromString(sessionText);
		if (sony != null && sessionText == null) {
			preferences.edit().putString("sonyWifiIdentity", session.toString()).apply();
		}
		boolean hdmiAudio = externalCamera;
		new Thread(() -> capture(device, androidCamera, sony, session, rotation, profile,
				audio, hdmiAudio, generation), "Video capture").start();
	}

	/**
	 * Runs on the "Video capture" thread. The input type follows a fixed precedence: sonyWifi,
	 * then Camera2 when no device is given, then CanonLiveView for the isCanon60D device, then
	 * UsbVideoInput.
	 */
	private void capture(UsbDevice device, String androidCamera, SonyWifiInput.Login sony,
			UUID session, int rotation, ProfileStore.Profile profile, boolean microphone,
			boolean hdmiAudio, long generation) {
		VideoInput input = null;
		AudioRecord recorder = null;
		CameraAudioInput cameraAudio = null;
		AudioDeviceInfo hdmiAudioDevice = null;
		boolean failed = false;
		String message = "Kamera stoppet";
		try {
			boolean canon = device != null && isCanon60D(device);
			boolean cameraAudioRequested = canon && profile != null && profile.cameraAudio;
			boolean widescreen = profile != null && profile.widescreen;
			if (sony != null) input = new SonyWifiInput(sony, session);
			else if (device == null) input = new AndroidCameraInput(cameras, androidCamera, rotation);
			else if (canon) input = new CanonLiveView(usb, device);
			else input = new UsbVideoInput(usb, device);
			// Finding the HDMI audio device is fatal when streaming, because a profile is set, but
			// in a preview it only shows a warning on the meter and video goes on.
			if (running && hdmiAudio && microphone) {
				try {
					hdmiAudioDevice = UsbAudioInput.find(getSystemService(AudioManager.class),
							attachedUsbDevices(), device);
				} catch (IOException e) {
					if (profile != null) throw e;
					String warning = e.getMessage();
					runOnUiThread(() -> {
						if (running && captureGeneration == generation)
							showAudioLevel(warning, -60, null);
					});
				}
			}
			int channels = hdmiAudioDevice == null ? 0 : UsbAudioInput.channels(hdmiAudioDevice);
			if (hdmiAudioDevice != null) {
				try {
					recorder = openRecorder(hdmiAudioDevice, channels);
				} catch (RuntimeException e) {
					if (profile != null) throw e;
					String warning = e.getMessage();
					runOnUiThread(() -> {
						if (running && captureGeneration == generation)
							showAudioLevel(warning, -60, null);
					});
					hdmiAudioDevice = null;
					channels = 0;
				}
			}
			// running is checked between setup steps because stopCapture can clear it at any time.
			if (running) {
				input.start();
				// The cast holds because cameraAudioRequested implies the isCanon60D device and so
				// a CanonLiveView input.
				int sourceChannels = running && cameraAudioRequested
						? ((CanonLiveView) input).cameraAudioChannels() : 0;
				// HDMI channels take precedence over camera audio; 0 means the output has no audio
				// channels.
				int streamChannels = channels > 0 ? channels : sourceChannels;
				if (running && profile != null && (microphone || cameraAudioRequested)) {
					// Status text is dropped once Stop has been disabled or a newer session has
					// begun.
					Consumer<String> streamStatus =
							text -> runOnUiThread(() -> {
								if (stop.isEnabled() && captureGeneration == generation)
									this.streamStatus.setText(text);
							});
					if (profile.output == ProfileStore.Output.NDI) {
						stream = new NdiStream(getApplicationContext(), profile.name,
								streamChannels, widescreen, streamStatus);
					} else if (profile.output == ProfileStore.Output.VDO) {
						stream = new VdoStream(root, profile.destination, streamChannels, widescreen,
								profile.videoKbps, streamStatus);
					} else {
						stream = new SrtStream(streamStatus, streamChannels, widescreen, profile.hevc,
								profile.videoKbps);
						// SrtStream is the only output told to connect here; the others are only
						// constructed.
						streamStatus.accept("Forbinder til SRT-modtager…");
						((SrtStream) stream).start(profile.destination);
					}
				}
				// A phone or Bluetooth microphone meter starts at once, while HDMI audio waits for
				// the first frame. strictRoute follows the saved Bluetooth choice for sonyWifi,
				// and silent keepalive is used only for sonyWifi streaming over SRT.
				if (running && microphone && !hdmiAudio) {
					boolean strictRoute = sony != null
							&& getPreferences(MODE_PRIVATE).getBoolean("sonyBluetoothMic", false);
					startMeter(null, 1, null, strictRoute,
							sony != null && profile != null
									&& profile.output == ProfileStore.Output.SRT);
				}
				long captureStarted = SystemClock.elapsedRealtime();
				long lastFrame = captureStarted;
				long lastLivePing = captureStarted;
				if (sourceChannels > 0) {
					cameraAudio = new CameraAudioInput(
							(CanonLiveView) input, stream, sourceChannels);
				}
				long lastPreview = captureStarted;
				long previewFpsStarted = captureStarted;
				int previewFrames = 0;
				boolean firstFrame = true;
				while (running && (stream == null || !stream.isClosed())) {
					byte[] frame = input.nextFrame();
					long frameAt = SystemClock.elapsedRealtime();
					// The input gets a keepAlive call whenever more than 10 s have passed since
					// the last one, whether or not a frame arrived.
					if (frameAt - lastLivePing > 10_000) {
						input.keepAlive();
						lastLivePing = frameAt;
					}
					// Camera audio is polled from the first frame on and keeps being polled
					// through later gaps in video.
					if (cameraAudio != null && (frame != null || lastFrame > captureStarted)) {
						CameraAudioInput.Level level = cameraAudio.poll(frameAt);
						if (level != null)
							runOnUiThread(() -> {
								if (running && captureGeneration == generation)
									showLiveAudio("Sendelyd · " + level.label, level.leftDb,
											level.rightDb);
							});
					}
					if (frame == null) {
						// Waits 3 ms between empty polls and gives up after 8 s without a frame,
						// counted from the start or the last frame.
						if (frameAt - lastFrame > 8_000) throw new IOException("Kameraet leverer ingen billeder");
						SystemClock.sleep(3);
						continue;
					}
					if (firstFrame) rememberCamera(device, androidCamera, sony);
					CaptureOutput output = stream;
					if (output != null) output.frame(frame, frameAt);
					// The HDMI recorder opened before the loop is handed to the meter thread on
					// the first frame; recorder is set to null so this thread's finally does not
					// release it.
					if (firstFrame && hdmiAudioDevice != null) {
						startMeter(hdmiAudioDevice, channels, recorder, false, false);
						recorder = null;
					}
					previewFrames++;
					firstFrame = false;
					lastFrame = frameAt;
					// The preview is refreshed at most every 80 ms and only when the last one has been shown.
					if (frameAt < lastPreview) continue;
					if (!framePending.compareAndSet(false, true)) continue;
					lastPreview = frameAt + 80;
					double fps = -1;
					long elapsed = frameAt - previewFpsStarted;
					// The rate is measured over at least one second, e.g. 27 frames in 1012 ms
					// give 26.7 frames/s; -1 tells updatePreview to leave the status text alone.
					if (elapsed >= 1000) {
						fps = previewFrames * 1000.0 / elapsed;
						previewFpsStarted = frameAt;
						previewFrames = 0;
					}
					double frameRate = fps;
					// A refused post means the preview looper is quitting; the flag is cleared so
					// it is not stuck.
					if (!previewDecoder.post(() -> updatePreview(frame, generation, frameRate, widescreen))) {
						framePending.set(false);
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			// Exceptions after running was cleared count as a normal stop, and the default message
			// is kept.
			failed = running;
			if (running) {
				message = e.getMessage();
				Log.i("Mediepartisan", "Capture stopped: " + message);
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException | RuntimeException e) {
					// A failure while closing the input is reported only if nothing failed earlier
					// and the stop was not requested.
					if (!failed && running) {
						message = e.getMessage();
						Log.i("Mediepartisan", "Capture stopped: " + message);
						failed = true;
					}
				}
			}
			// Clearing running ends the audio threads. The stream is nulled before it is closed so
			// they stop writing to it.
			running = false;
			if (recorder != null) recorder.release();
			CaptureOutput output = stream;
			stream = null;
			if (output != null) output.close();
			String finalMessage = message;
			boolean finalFailed = failed;
			runOnUiThread(() -> {
				if (isDestroyed()) return;
				// A stop requested by the user leaves the stream status alone; otherwise it says
				// the stream has stopped and keeps its last text, unless the capture failed or the
				// text was empty.
				boolean closed = closing;
				closing = false;
				status.setText(finalMessage);
				preview.setImageDrawable(null);
				if (profile != null && !closed) streamStatus.setText(
						finalFailed || streamStatus.length() == 0 ? "Udsendelsen er stoppet"
								: "Udsendelsen er stoppet · " + streamStatus.getText());
				setStartEnabled(true);
				stop.setEnabled(false);
				resetAudioLevel();
			});
		}
	}

	/**
	 * Runs on the preview thread. The flag is cleared on the UI thread even when decoding failed,
	 * and a bitmap from a finished or older session is recycled instead of shown.
	 */
	private void updatePreview(byte[] frame, long generation, double fps, boolean widescreen) {
		Bitmap image = BitmapFactory.decodeByteArray(frame, 0, frame.length);
		Bitmap cropped = image == null || !widescreen ? image : Widescreen.cropPreview(image);
		runOnUiThread(() -> {
			framePending.set(false);
			if (cropped == null) return;
			if (!running || captureGeneration != generation) {
				cropped.recycle();
				return;
			}
			preview.setImageBitmap(cropped);
			if (fps >= 0) {
				status.setText(String.format(Locale.getDefault(), "%d × %d%s · %.1f billeder/s",
						cropped.getWidth(), cropped.getHeight(), widescreen ? " (16:9)" : "", fps));
			}
		});
	}

	/**
	 * Clears running so the capture loop exits at its next check, and closes the stream so the
	 * loop's isClosed test also fires. While the microphone dialog is open no thread exists yet,
	 * so the UI is reset directly.
	 */
	private void stopCapture() {
		running = false;
		streamStatus.setText("");
		stop.setEnabled(false);
		if (awaitingMicrophone) {
			finishPendingPermission();
			return;
		}
		resetAudioLevel();
		closing = true;
		CaptureOutput output = stream;
		if (output != null) output.close();
		status.setText("Lukker kamera…");
	}

	private void finishPendingPermission() {
		awaitingMicrophone = false;
		pendingCamera = null;
		running = false;
		stop.setEnabled(false);
		setStartEnabled(true);
		status.setText("Kamera stoppet");
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(request, permissions, results);
		// A denied camera permission re-enables the start buttons; a grant resumes with the same
		// source.
		if (request == CAMERA_PERMISSION && awaitingCameraPermission) {
			awaitingCameraPermission = false;
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
				openSelectedCamera();
			} else {
				status.setText("Tillad kameraadgang for at åbne videokilden");
				setStartEnabled(true);
			}
		}
		if (request != 1 || !awaitingMicrophone) return;
		awaitingMicrophone = false;
		UsbDevice pending = pendingCamera;
		pendingCamera = null;
		// If the user pressed Stop while the dialog was open, nothing starts. A denial ends a
		// streaming session but lets a preview go on without audio.
		if (!running) return;
		boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
		if (!granted) {
			audioStatus.setText(externalCamera
					? "Tillad lydoptagelse for at høre HDMI" : "Mikrofonadgang mangler");
			if (destinationProfile != null) {
				finishPendingPermission();
				streamStatus.setText("Tillad mikrofonen for at sende billede og lyd");
				return;
			}
		}
		startCaptureWorkers(pending, granted);
	}

	/**
	 * Records 48 kHz 16-bit PCM. The buffer is at least channels × 9,600 bytes, which is 100 ms,
	 * e.g. stereo is 19,200 bytes against 192,000 bytes per second. With no HDMI device it prefers
	 * the built-in mic, and the recorder is released if setup fails.
	 */
	private AudioRecord openRecorder(AudioDeviceInfo hdmi, int channels) {
		int mask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		int min = AudioRecord.getMinBufferSize(48_000, mask, AudioFormat.ENCODING_PCM_16BIT);
		if (min <= 0) throw new IllegalStateException("48 kHz-lydinput er utilgængeligt");
		AudioRecord result = new AudioRecord(MediaRecorder.AudioSource.MIC, 48_000, mask,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(min, channels * 9_600));
		try {
			if (hdmi == null) {
				for (AudioDeviceInfo device : getSystemService(AudioManager.class)
						.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
					if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
						result.setPreferredDevice(device);
						break;
					}
				}
			} else if (!result.setPreferredDevice(hdmi)) {
				throw new IllegalStateException("HDMI-lydindgangen er utilgængelig");
			}
			result.startRecording();
		} catch (RuntimeException e) {
			result.release();
			throw e;
		}
		return result;
	}

	/**
	 * Runs one audio thread per session, reading either Bluetooth, HDMI or the phone mic. It feeds
	 * PCM to the current stream and levels to the meters until running clears or the generation
	 * changes.
	 */
	private void startMeter(AudioDeviceInfo hdmi, int channels, AudioRecord opened,
			boolean bluetooth, boolean packetKeepalive) {
		long generation = captureGeneration;
		boolean usb = hdmi != null;
		String sourceName = bluetooth ? "Bluetooth-mikrofon" : usb
				? "HDMI-lyd · " + hdmi.getProductName() : "Telefonmikrofon";
		new Thread(() -> {
			AudioRecord recorder = opened;
			BluetoothMicrophone bluetoothMic = null;
			try {
				if (bluetooth) {
					bluetoothMic = new BluetoothMicrophone(this);
					recorder = bluetoothMic.open(() -> running && captureGeneration == generation);
				}
				else if (recorder == null) recorder = openRecorder(hdmi, channels);
				int sampleRate = bluetooth ? bluetoothMic.sampleRate() : 48_000;
				// Upsampling factor to 48 kHz by repeating samples, e.g. a 16 kHz Bluetooth rate
				// gives 3 copies of each sample.
				int ratio = 48_000 / sampleRate;
				// A recorder opened earlier in capture has buffered audio from before the first
				// frame; one non-blocking read of up to 100 ms discards it so timestamps start
				// near the video.
				if (usb && opened != null) {
					short[] buffer = new short[channels * 9_600];
					recorder.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
				}
				// Holds 50 ms per read, e.g. 48000 / 20 × 2 = 4,800 shorts for stereo.
				short[] buffer = new short[sampleRate / 20 * channels];
				// HDMI or Bluetooth routing must appear within 1.5 s; once it has been seen, any
				// later change of route fails the meter.
				long routeDeadline = SystemClock.elapsedRealtime() + 1_500;
				boolean routeSeen = false;
				long outputBase = 0;
				long framesRead = 0;
				while (running && captureGeneration == generation) {
					int read = recorder.read(buffer, 0, buffer.length);
					if (read < 0) throw new IllegalStateException(sourceName + " · lydlæsning fejlede (" + read + ")");
					if (read == 0 || !running || captureGeneration != generation) continue;
					if (usb) {
						AudioDeviceInfo routed = recorder.getRoutedDevice();
						if (routed == null || routed.getId() != hdmi.getId()) {
							if (routeSeen || SystemClock.elapsedRealtime() >= routeDeadline) {
								throw new IllegalStateException("Android fører ikke lyden fra den valgte HDMI-adapter");
							}
							continue;
						}
						if (!routeSeen) {
							// Sets the timestamp of the first routed buffer to now minus its
							// length, e.g. 4,800 stereo samples = 2,400 frames = 50 ms earlier;
							// later buffers are timed from frame counts rather than wall time.
							outputBase = SystemClock.elapsedRealtime()
									- read / channels * 1_000L / sampleRate;
							Log.i("Mediepartisan", sourceName + " · " + routed.getAddress()
									+ " · 48 kHz · " + channels + " kanal(er)");
							routeSeen = true;
						}
					}
					if (bluetooth && !BluetoothMicrophone.isHeadset(recorder.getRoutedDevice())) {
						if (routeSeen || SystemClock.elapsedRealtime() >= routeDeadline) {
							throw new IllegalStateException(
									"Android fører ikke lyd fra Bluetooth-headsettet.");
						}
						continue;
					}
					if (bluetooth) routeSeen = true;
					int peakLeft = 0;
					int peakRight = 0;
					// Peaks are taken per channel from the interleaved buffer: even indices are
					// left, odd indices right.
					for (int index = 0; index < read; index += channels) {
						peakLeft = Math.max(peakLeft, Math.abs(buffer[index]));
						if (channels == 2 && index + 1 < read) {
							peakRight = Math.max(peakRight, Math.abs(buffer[index + 1]));
						}
					}
					CaptureOutput output = stream;
					if (output != null) {
						// Little-endian 16-bit PCM; HDMI audio goes out with timestamps through
						// cameraSamples, and microphone audio goes through samples without them.
						ByteBuffer converted = ByteBuffer.allocate(read * ratio * Short.BYTES)
								.order(ByteOrder.LITTLE_ENDIAN);
						for (int index = 0; index < read; index++) {
							for (int copy = 0; copy < ratio; copy++) converted.putShort(buffer[index]);
						}
						if (usb) {
							output.cameraSamples(converted.array(),
									outputBase + framesRead * 1_000L / sampleRate);
						} else {
							output.samples(converted.array());
						}
					}
					framesRead += read / channels;
					// dBFS from the peak: a peak of 3,277 gives about -20; max(1, peak) avoids log
					// of zero, making about -90 the floor.
					int left = (int) Math.round(Math.log10(Math.max(1, peakLeft) / 32_768.0) * 20);
					Double right = channels == 2
							? Math.log10(Math.max(1, peakRight) / 32_768.0) * 20 : null;
					runOnUiThread(() -> {
						if (running && captureGeneration == generation)
							showLiveAudio((output == null ? "Lydprøve" : "Sendelyd") + " · "
									+ sourceName + " · " + left + " dBFS", left, right);
					});
				}
			} catch (RuntimeException e) {
				// Errors are shown only for the current session. The stream is closed, ending
				// capture through isClosed, unless silent keepalive is to take over.
				if (captureGeneration == generation && running) {
					CaptureOutput output = stream;
					runOnUiThread(() -> {
						if (running && captureGeneration == generation) {
							audioStatus.removeCallbacks(audioDataTimeout);
							String text = e.getMessage() == null
									? sourceName + " kunne ikke åbnes" : e.getMessage();
							showAudioLevel(packetKeepalive
									? text + " · SRT fortsætter med stilhed" : text, -60, null);
							if (usb && output != null) streamStatus.setText(text);
						}
					});
					if (output != null && !packetKeepalive) output.close();
				}
			} finally {
				// Releases whichever recorder this thread ended up with, including one handed over
				// by capture.
				if (recorder != null) recorder.release();
				if (bluetoothMic != null) {
					try {
						bluetoothMic.close();
					} catch (RuntimeException failedReset) {
						Log.w("Mediepartisan", "Bluetooth-ruten kunne ikke nulstilles");
					}
				}
			}
			if (!packetKeepalive) return;
			// Keeps the stream supplied with silent audio every 50 ms once the microphone has stopped.
			byte[] silence = new byte[4_800];
			long nextSilence = SystemClock.elapsedRealtime();
			while (running && captureGeneration == generation) {
				CaptureOutput output = stream;
				if (output == null || output.isClosed()) return;
				output.samples(silence);
				nextSilence = Math.max(nextSilence + 50, SystemClock.elapsedRealtime());
				SystemClock.sleep(Math.max(0, nextSilence - SystemClock.elapsedRealtime()));
			}
		}, bluetooth ? "Bluetooth audio" : usb ? "USB audio" : "Phone microphone").start();
	}

	@Override
	protected void onStop() {
		// Capture does not outlive the visible activity; leaving it starts the same stop path as
		// the Stop button.
		if (running) stopCapture();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		audioStatus.removeCallbacks(audioDataTimeout);
		// quitSafely lets already queued preview decodes finish; the USB receiver is unregistered
		// to balance onCreate.
		previewThread.quitSafely();
		unregisterReceiver(permissions);
		super.onDestroy();
	}
}
