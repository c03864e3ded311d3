/*
 * Drives a USB camera over PTP-style bulk transfers to open a session, start live view, fetch JPEG
 * frames and optionally run a camera audio stream. The constructor finds and claims the interface,
 * and start must run before nextFrame, keepAlive or the audio methods. Every exchange goes through
 * transact, which writes a command container and an optional data container, then reads an
 * optional data container and a response from one shared 64 KiB receive buffer. Flags set during
 * start record which steps succeeded, so close undoes only those, in reverse order.
 */
package dk.selrelin.mediepartisan;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

final class CanonLiveView implements VideoInput {
  private static final int OK = 0x2001;
  private static final int KEEP_DEVICE_ON = 0x911d;
  private static final int TIMEOUT = 2500;
  /**
   * Carries the 16-bit response code so callers can accept particular codes, such as 0x2006 in
   * cameraAudioChannels, instead of failing.
   */
  private static final class PtpFailure extends IOException {
    private final int response;

    PtpFailure(final int operation, final int response) {
      super(String.format(Locale.ROOT, "Canon PTP %04X svarede %04X", operation, response));
      this.response = response;
    }
  }
  private static final class WriteFailure extends IOException {
    WriteFailure(final int operation, final int length) {
      super(String.format(
          Locale.ROOT, "USB-skrivning fejlede · PTP %04X (%d)", operation, length));
    }
  }

  private final UsbDeviceConnection connection;
  private final UsbInterface cameraInterface;
  private final UsbEndpoint input, output;
  private final byte[] incoming = new byte[65_536];
  /**
   * incoming holds the last bulk read, with available valid bytes of which cursor are consumed, so
   * bytes past one container wait for the next read; transaction is post-incremented per exchange
   * and reset only by the retry in start.
   */
  private int available, cursor, transaction;
  private boolean session, remote, events, viewfinder, cameraAudioLive;
  private long nextEventPoll;

  CanonLiveView(final UsbManager manager, final UsbDevice device) throws IOException {
    UsbInterface found = null;
    UsbEndpoint inbound = null, outbound = null;
    // Takes the first interface of class 6 that has both a bulk IN and a bulk OUT endpoint; if it
    // has several of one direction, the last one wins.
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      final var candidate = device.getInterface(i);
      if (candidate.getInterfaceClass() != 6) continue;
      for (int j = 0; j < candidate.getEndpointCount(); j++) {
        final var endpoint = candidate.getEndpoint(j);
        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) inbound = endpoint;
        else outbound = endpoint;
      }
      if (inbound != null && outbound != null) {
        found = candidate;
        break;
      }
      inbound = outbound = null;
    }
    if (found == null) throw new IOException("Canon USB/PTP-interface mangler");
    cameraInterface = found;
    input = inbound;
    output = outbound;
    connection = manager.openDevice(device);
    if (connection == null) throw new IOException("Kameraets USB-forbindelse kunne ikke åbnes");
    // Claims with force; if the claim fails, the connection is closed before throwing so the
    // device is not left open.
    if (!connection.claimInterface(cameraInterface, true)) {
      connection.close();
      throw new IOException("Kameraets USB-interface er optaget");
    }
  }

  @Override
  public void start() throws IOException {
    try {
      // Only a write failure or an empty read leads to the reset and one retry; a PtpFailure from
      // the camera passes straight out.
      send(0x1002, null, 1);
    } catch (WriteFailure | EOFException failed) {
      // Nulstil USB-forbindelsen og prøv at åbne sessionen igen.
      if (connection.controlTransfer(0x21, 0x66, 0, cameraInterface.getId(), null, 0, TIMEOUT) >= 0) {
        SystemClock.sleep(300);
      }
      // Sends the standard clear-halt request to both bulk endpoints, then restarts numbering and
      // drops buffered bytes so stale data is not parsed as the retried response.
      clearHalt(output);
      clearHalt(input);
      transaction = 0;
      available = cursor = 0;
      send(0x1002, null, 1);
    }
    // Each flag is set right after its step returns, so if a later step throws, close still
    // reverses the steps already done.
    session = true;
    send(0x9114, null, 1);
    remote = true;
    send(0x9115, null, 1);
    events = true;
    send(0x9116, null);
    // Responses 0x2005 and 0x2019 make transact return null, so start goes on and viewfinder is
    // set even when the camera declines.
    transact(0x9151, null, 0x2005, 0x2019);
    viewfinder = true;
    transact(0x9110, property(0xd1b1, 1), 0x2019, 0x200a);
    transact(0x9110, property(0xd1b0, 2), 0x2019, 0x200a);
  }

  @Override
  public byte[] nextFrame() throws IOException {
    final var now = SystemClock.elapsedRealtime();
    // Polls 0x9116 at most every 500 ms whatever the frame rate; nextEventPoll starts at 0, so the
    // first frame polls at once.
    if (now >= nextEventPoll) {
      send(0x9116, null);
      nextEventPoll = now + 500L;
    }
    // Responses 0xa102 and 0x2019, or OK without a data phase, leave data null, and the caller
    // gets null instead of a frame.
    final var data = transact(0x9153, null,
        0xa102, 0x2019, 0x200000, 0, 0);
    if (data == null) return null;
    // Første JPEG-start (FF D8 FF) til sidste slutmarkør (FF D9).
    for (int i = 0; i < data.length - 2; i++) {
      if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xff) == 0xd8 && (data[i + 2] & 0xff) == 0xff) {
        // Only the first start marker is tried; the end is searched backwards from the last byte.
        // Example: 00 FF D8 FF .. FF D9 00 yields bytes 1 through the FF D9, dropping the padding
        // at both ends.
        for (int end = data.length - 1; end > i + 2; end--) {
          if ((data[end - 1] & 0xff) == 0xff && (data[end] & 0xff) == 0xd9) {
            return Arrays.copyOfRange(data, i, end + 1);
          }
        }
        break;
      }
    }
    throw new IOException("Live View-data indeholdt ikke et JPEG-billede");
  }

  boolean beginCameraAudioProbe() throws IOException {
    return cameraAudioProbe(1) != null;
  }

  byte[] readCameraAudioProbe() throws IOException {
    return cameraAudioProbe(2);
  }

  void discardCameraAudioProbe() throws IOException {
    cameraAudioProbe(3);
  }

  int cameraAudioChannels() throws IOException {
    final byte[] data;
    try {
      // With parameter 7 a 16-byte format block is expected; a 0x2006 response is taken as one
      // channel.
      data = send(0xa1e9, null, 826_561_857, 7);
    } catch (PtpFailure failure) {
      if (failure.response == 0x2006) return 1;
      throw failure;
    }
    if (data == null || data.length != 16) {
      throw new IOException("Ugyldigt Canon-lydformat");
    }
    // The block is four little-endian ints that must be, in order, the stereo tag, 48000, 2 and
    // 960; the || chain stops at the first mismatch.
    final var format = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    if (format.getInt() != CameraAudioInput.STEREO_TAG
        || format.getInt() != 48_000
        || format.getInt() != 2
        || format.getInt() != 960) {
      throw new IOException("Canon USB-lydformatet understøttes ikke");
    }
    return 2;
  }

  boolean startCameraAudio(final int channels) throws IOException {
    // Two channels use parameter 8, any other count 4; audio counts as live only when the camera
    // did not answer 0x2019, so close knows whether to stop it.
    cameraAudioLive = cameraAudioProbe(channels == 2 ? 8 : 4) != null;
    return cameraAudioLive;
  }

  byte[] readCameraAudio() throws IOException {
    return cameraAudioProbe(5);
  }

  private byte[] cameraAudioProbe(final int mode) throws IOException {
    try {
      // OK without a data phase gives an empty array instead of null, so a successful empty reply
      // stays distinct from a 0x2019 decline.
      final var data = send(0xa1e9, null, 826_561_857, mode);
      return data == null ? new byte[0] : data;
    } catch (PtpFailure failed) {
      if (failed.response == 0x2019) return null;
      if (failed.response == 0x2005) {
        throw new IOException("Kameraet svarer ikke på lydtesten. Kontrollér Magic Lantern-testkortet.");
      }
      throw failed;
    }
  }

  @Override
  public void keepAlive() throws IOException {
    transact(KEEP_DEVICE_ON, null, 0x2005, 0x2019);
  }

  private static ByteBuffer buffer(final int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  private static byte[] property(final int property, final int value) {
    // Three little-endian ints: total length 12, property code, value. Example: property(0xd1b1,
    // 1) gives 0C000000 B1D10000 01000000.
    return buffer(12).putInt(12).putInt(property).putInt(value).array();
  }

  private byte[] send(final int operation, final byte[] data, final int... parameters) throws IOException {
    // Passing -1 as both accepted codes never matches a 16-bit response, so anything but OK throws
    // PtpFailure.
    return transact(operation, data, -1, -1, parameters);
  }

  /** De to accepterede svarkoder giver null i stedet for en PtpFailure. */
  private byte[] transact(final int operation, final byte[] data, final int accepted,
      final int alsoAccepted, final int... parameters) throws IOException {
    // The id is taken before any I/O, so a failed exchange still uses up a number.
    final int id = transaction++;
    // PTP-containertyper: 1 kommando, 2 data, 3 svar.
    final var command = header(1, operation, id, parameters.length * 4);
    for (final var parameter : parameters) command.putInt(parameter);
    write(operation, command.array());
    if (data != null) write(operation, header(2, operation, id, data.length).put(data).array());

    var header = readHeader(operation);
    // Fields are read in container order: length less the 12 header bytes, type, code, id.
    int length = header.getInt() - 12;
    int type = header.getShort() & 0xffff;
    int response = header.getShort() & 0xffff;
    int responseId = header.getInt();
    byte[] result = null;
    // A data phase is recognized only when its code echoes the operation and its id matches;
    // otherwise this header is treated as the response.
    if (type == 2 && response == operation && responseId == id) {
      result = read(operation, length);
      header = readHeader(operation);
      length = header.getInt() - 12;
      type = header.getShort() & 0xffff;
      response = header.getShort() & 0xffff;
      responseId = header.getInt();
    }
    // A response carries at most five 4-byte parameters, so at most 20 payload bytes; they are
    // read and discarded so the next container starts at the cursor.
    if (type != 3 || responseId != id || length > 20) {
      throw new IOException("Uventet PTP-svar fra kameraet");
    }
    read(operation, length);
    if (operation == KEEP_DEVICE_ON) {
      Log.i("Mediepartisan", String.format(Locale.ROOT, "Canon keepalive svar: %04X", response));
    }
    if (response == OK) return result;
    if (response == accepted || response == alsoAccepted) return null;
    throw new PtpFailure(operation, response);
  }

  private static ByteBuffer header(final int type, final int operation, final int id, final int payload) {
    // Example: two parameters give payload 8, so the container is 20 bytes starting with length
    // 20, type, operation and id, and the caller then puts the parameters.
    return buffer(12 + payload).putInt(12 + payload).putShort((short) type).putShort((short) operation).putInt(id);
  }

  private void clearHalt(final UsbEndpoint endpoint) {
    connection.controlTransfer(0x02, 0x01, 0, endpoint.getAddress(), null, 0, 1000);
  }

  private void write(final int operation, final byte[] data) throws IOException {
    final int written = connection.bulkTransfer(output, data, data.length, TIMEOUT);
    // A short write, or a negative result from bulkTransfer, fails with the count written.
    if (written != data.length) throw new WriteFailure(operation, written);
  }

  private ByteBuffer readHeader(final int operation) throws IOException {
    return ByteBuffer.wrap(read(operation, 12)).order(ByteOrder.LITTLE_ENDIAN);
  }

  private byte[] read(final int operation, final int length) throws IOException {
    // Negative lengths, which come from a header length below 12, and lengths above 8 MiB are
    // rejected before allocating.
    if (length < 0 || length > 8_388_608) throw new IOException("Ugyldig PTP-længde");
    final var result = new byte[length];
    var copied = 0;
    while (copied < length) {
      if (cursor == available) {
        // Refills only once the buffer is drained, so one transfer holding a 12-byte header and
        // 500 payload bytes serves two read calls.
        available = connection.bulkTransfer(input, incoming, incoming.length, TIMEOUT);
        cursor = 0;
        // A single zero-length transfer is retried once before it counts as no data.
        if (available == 0) available = connection.bulkTransfer(input, incoming, incoming.length, TIMEOUT);
        if (available <= 0) {
          throw new EOFException(String.format(Locale.ROOT,
              "Ingen USB-data fra kameraet · PTP %04X (%d)", operation, available));
        }
      }
      final int chunk = Math.min(available - cursor, length - copied);
      System.arraycopy(incoming, cursor, result, copied, chunk);
      cursor += chunk;
      copied += chunk;
    }
    return result;
  }

  private void finish(final int operation, final int... parameters) {
    // Errors are swallowed so close can run every remaining teardown step.
    try {
      send(operation, null, parameters);
    } catch (IOException ignored) {
    }
  }

  @Override
  public void close() {
    if (cameraAudioLive) {
      try {
        // Sends parameter 6 until a reply is not null, at most 8 times with 15 ms pauses; any
        // IOException ends the attempts.
        for (int attempt = 0; attempt < 8 && cameraAudioProbe(6) == null; attempt++) {
          SystemClock.sleep(15);
        }
      } catch (IOException ignored) {
      }
    }
    if (viewfinder) {
      try {
        // Writes 1 back to property 0xd1b0, which start set to 2, before sending 0x9152.
        transact(0x9110, property(0xd1b0, 1), 0x2019, 0x200a);
      } catch (IOException ignored) {
      }
      finish(0x9152);
    }
    if (events) finish(0x9115, 0);
    if (remote) finish(0x9114, 0);
    if (session) finish(0x1003);
    // Reached even if every teardown command failed, since finish and the try blocks catch
    // IOException.
    connection.releaseInterface(cameraInterface);
    connection.close();
  }
}
