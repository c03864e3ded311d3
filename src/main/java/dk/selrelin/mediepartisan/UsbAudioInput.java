/*
 * Picks the Android audio input that belongs to the same USB capture device as the video, or
 * throws an IOException with a message for the user. find first settles on one USB device as the
 * identity, then matches Android's USB audio inputs to it by product name. If names cannot decide,
 * it accepts the case where exactly one USB audio device and one USB input exist.
 * hasAudioStreaming decides which USB devices count as audio sources, and channels reduces the
 * chosen input's channel counts to 1 or 2.
 */
package dk.selrelin.mediepartisan;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Finder Android-audioinputtet, der hører til samme fysiske USB-enhed som videoen. */
final class UsbAudioInput {
  private UsbAudioInput() {}
  /** Vælg strengt den lydoptager, som Android rapporterer på samme fysiske USB-kamera. */
  static AudioDeviceInfo find(
      AudioManager audio, Collection<UsbDevice> devices, UsbDevice selected)
          throws IOException {
    // audioDevices counts every USB device with an audio streaming interface; usableIdentities
    // keeps only those that also pass UsbVideoInput.supports.
    int audioDevices = 0;
    List<UsbDevice> usableIdentities = new ArrayList<>();
    for (UsbDevice device : devices) {
      if (!hasAudioStreaming(device)) continue;
      audioDevices++;
      if (UsbVideoInput.supports(device)) usableIdentities.add(device);
    }
    UsbDevice identity = selected;
    // With no explicit selection, a device is inferred only when exactly one audio-plus-video
    // candidate exists, so two such adapters leave identity null and fail.
    if (identity == null && usableIdentities.size() == 1) {
      identity = usableIdentities.get(0);
    }
    if (identity == null || !hasAudioStreaming(identity)) {
      throw new IOException(
          "HDMI-lyd kunne ikke knyttes til kameraet. Vælg adapteren direkte under USB / HDMI-capture.");
    }

    List<AudioDeviceInfo> inputs = new ArrayList<>();
    List<AudioDeviceInfo> named = new ArrayList<>();
    String expected = identity.getProductName();
    // Counting same-named audio devices guards the name match: with two adapters of one product
    // name, a single named input could belong to either.
    int sameProductAudio = 0;
    for (UsbDevice device : devices) {
      if (expected != null && expected.equalsIgnoreCase(device.getProductName())
          && hasAudioStreaming(device)) {
        sameProductAudio++;
      }
    }
    for (AudioDeviceInfo info : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
      if (info.getType() != AudioDeviceInfo.TYPE_USB_HEADSET
          && info.getType() != AudioDeviceInfo.TYPE_USB_DEVICE) continue;
      inputs.add(info);
      if (expected != null && expected.equalsIgnoreCase(info.getProductName().toString())) {
        named.add(info);
      }
    }
    // The name match wins only when it is unique on both the Android side and the USB side.
    if (named.size() == 1 && sameProductAudio == 1) return named.get(0);
    if (audioDevices == 1 && inputs.size() == 1) return inputs.get(0);
    throw new IOException(inputs.isEmpty()
        ? "Android fandt ingen USB-lydindgang til adapteren" : "HDMI-lyd kunne ikke knyttes entydigt til den valgte adapter");
  }

  private static boolean hasAudioStreaming(UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO
          && device.getInterface(i).getInterfaceSubclass() == 2) return true;
    }
    return false;
  }

  static int channels(AudioDeviceInfo device) {
    // Any count of 2 or more gives stereo: {1} gives 1, {1, 2} gives 2, and an empty array also
    // gives 2.
    for (int count : device.getChannelCounts()) if (count >= 2) return 2;
    return device.getChannelCounts().length == 0 ? 2 : 1;
  }
}
