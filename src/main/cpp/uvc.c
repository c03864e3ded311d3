/*
 * The app's UVC library for UsbVideoInput: opens a USB video class adapter on the file descriptor
 * of Android's UsbDeviceConnection with libusb, negotiates MJPEG or uncompressed YUY2 through the
 * probe and commit controls, streams from the isochronous or bulk endpoint and reassembles frames
 * from the UVC payload headers.
 */
#include <jni.h>
#include <libusb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

// Formats written into mode[2]; MJPEG matches UsbVideoInput.MJPEG.
#define MJPEG 1
#define YUY2 2
#define TRANSFERS 8
#define ISO_PACKETS 32
#define TIMEOUT_MS 1000

struct uvc {
  libusb_context *context;
  libusb_device_handle *device;
  int interface;
  int claimed;
  int isochronous;
  unsigned char endpoint;
  struct libusb_transfer *transfers[TRANSFERS];
  pthread_t events;
  int events_started;
  // Guards active, stopping, gone and the ready frame.
  pthread_mutex_t lock;
  int active;
  int stopping;
  int gone;
  // The frame being assembled is only touched on the event thread.
  unsigned char *assembling;
  size_t length;
  size_t capacity;
  int fid;
  int done;
  int bad;
  unsigned char *ready;
  size_t ready_length;
  int fresh;
};

struct choice {
  int format;
  int format_index;
  int frame_index;
  int width;
  int height;
  uint32_t interval;
};

static uint16_t le16(const unsigned char *p) { return (uint16_t)(p[0] | p[1] << 8); }

static uint32_t le32(const unsigned char *p) {
  return (uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24;
}

static void fail(JNIEnv *env, const char *message, int error) {
  char text[200];
  if (error) {
    snprintf(text, sizeof text, "%s (%s)", message, libusb_error_name(error));
  } else {
    snprintf(text, sizeof text, "%s", message);
  }
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), text);
}

// The nearest height wins; a tie goes to MJPEG, then to the wider size. A 4K adapter is kept
// to sizes no taller than requested while it has any.
static int distance(int height, int requested, int magewell4k) {
  return abs(height - requested) + (magewell4k && height > requested ? 100000 : 0);
}

static int better(const struct choice *c, const struct choice *best, int requested,
                  int magewell4k) {
  if (!best->format) return 1;
  int d = distance(c->height, requested, magewell4k);
  int best_d = distance(best->height, requested, magewell4k);
  if (d != best_d) return d < best_d;
  if (c->format != best->format) return c->format == MJPEG;
  return c->width > best->width;
}

// Walks the class-specific VS descriptors: each frame descriptor belongs to the format before it.
static void scan_formats(const unsigned char *p, int length, int *format, int *format_index,
                         struct choice *best, int requested, int magewell4k) {
  while (length >= 3 && p[0] >= 3 && p[0] <= length) {
    if (p[1] == 0x24) {
      int subtype = p[2];
      if (subtype == 0x06 && p[0] >= 11) {
        *format = MJPEG;
        *format_index = p[3];
      } else if (subtype == 0x04 && p[0] >= 27) {
        *format = memcmp(p + 5, "YUY2", 4) == 0 ? YUY2 : 0;
        *format_index = p[3];
      } else if ((subtype == 0x07 || subtype == 0x05) && p[0] >= 26 && *format
                 && (subtype == 0x07) == (*format == MJPEG)) {
        struct choice c = {*format, *format_index, p[3], le16(p + 5), le16(p + 7), le32(p + 21)};
        if (better(&c, best, requested, magewell4k)) *best = c;
      }
    }
    length -= p[0];
    p += p[0];
  }
}

static int packet_size(struct uvc *u, const struct libusb_endpoint_descriptor *endpoint) {
  if (libusb_get_device_speed(libusb_get_device(u->device)) >= LIBUSB_SPEED_SUPER) {
    struct libusb_ss_endpoint_companion_descriptor *companion;
    if (libusb_get_ss_endpoint_companion_descriptor(u->context, endpoint, &companion) == 0) {
      int size = companion->wBytesPerInterval;
      libusb_free_ss_endpoint_companion_descriptor(companion);
      return size;
    }
  }
  int packet = endpoint->wMaxPacketSize;
  return (packet & 0x7ff) * (1 + ((packet >> 11) & 3));
}

static void deliver(struct uvc *u) {
  if (!u->bad && u->length > 0) {
    pthread_mutex_lock(&u->lock);
    unsigned char *frame = u->ready;
    u->ready = u->assembling;
    u->ready_length = u->length;
    u->assembling = frame;
    u->fresh = 1;
    pthread_mutex_unlock(&u->lock);
  }
  u->length = 0;
  u->bad = 0;
}

// One UVC payload: header length, header flags (bit 0 FID, bit 1 EOF, bit 6 error), then data.
static void payload(struct uvc *u, const unsigned char *p, size_t length) {
  if (length < 2 || p[0] < 2 || p[0] > length) return;
  int fid = p[1] & 1;
  if (fid != u->fid) {
    // A toggled FID starts a new frame and ends the previous one if no EOF came. The first frame
    // may have begun before streaming did, so it is dropped.
    if (!u->done) deliver(u);
    u->bad = u->fid < 0;
    u->fid = fid;
    u->done = 0;
  } else if (u->done) {
    return;
  }
  if (p[1] & 0x40) u->bad = 1;
  size_t data = length - p[0];
  if (u->length + data > u->capacity) {
    u->bad = 1;
  } else {
    memcpy(u->assembling + u->length, p + p[0], data);
    u->length += data;
  }
  if (p[1] & 0x02) {
    deliver(u);
    u->done = 1;
  }
}

static void LIBUSB_CALL transferred(struct libusb_transfer *t) {
  struct uvc *u = t->user_data;
  if (t->status == LIBUSB_TRANSFER_COMPLETED) {
    if (u->isochronous) {
      for (int i = 0; i < t->num_iso_packets; i++) {
        if (t->iso_packet_desc[i].status == LIBUSB_TRANSFER_COMPLETED) {
          payload(u, libusb_get_iso_packet_buffer_simple(t, i),
                  t->iso_packet_desc[i].actual_length);
        } else {
          // A lost packet spoils the frame it belongs to.
          u->bad = 1;
        }
      }
    } else {
      payload(u, t->buffer, t->actual_length);
    }
  }
  // Each transfer goes round again until release stops streaming or the device is gone.
  pthread_mutex_lock(&u->lock);
  int r = LIBUSB_ERROR_NO_DEVICE;
  if (!u->stopping && t->status != LIBUSB_TRANSFER_NO_DEVICE) r = libusb_submit_transfer(t);
  if (r < 0) {
    u->active--;
    if (r == LIBUSB_ERROR_NO_DEVICE && !u->stopping) u->gone = 1;
  }
  pthread_mutex_unlock(&u->lock);
}

static void *handle_events(void *data) {
  struct uvc *u = data;
  struct timeval timeout = {0, 100000};
  for (;;) {
    pthread_mutex_lock(&u->lock);
    int finished = u->stopping && u->active == 0;
    pthread_mutex_unlock(&u->lock);
    if (finished) return NULL;
    libusb_handle_events_timeout_completed(u->context, &timeout, NULL);
  }
}

// Stops streaming and frees everything open got to, whether it succeeded or failed half way.
static void close_uvc(struct uvc *u) {
  if (u->events_started) {
    pthread_mutex_lock(&u->lock);
    u->stopping = 1;
    for (int i = 0; i < TRANSFERS; i++) {
      if (u->transfers[i]) libusb_cancel_transfer(u->transfers[i]);
    }
    pthread_mutex_unlock(&u->lock);
    pthread_join(u->events, NULL);
  }
  for (int i = 0; i < TRANSFERS; i++) {
    if (u->transfers[i]) {
      free(u->transfers[i]->buffer);
      libusb_free_transfer(u->transfers[i]);
    }
  }
  if (u->claimed) {
    if (u->isochronous) {
      libusb_set_interface_alt_setting(u->device, u->interface, 0);
    } else if (u->endpoint) {
      libusb_clear_halt(u->device, u->endpoint);
    }
    libusb_release_interface(u->device, u->interface);
  }
  if (u->device) libusb_close(u->device);
  if (u->context) libusb_exit(u->context);
  pthread_mutex_destroy(&u->lock);
  free(u->assembling);
  free(u->ready);
  free(u);
}

// Runs the UVC probe and commit: the device answers the probe with its frame and payload sizes.
static int negotiate(struct uvc *u, const struct choice *c, int probe_length, unsigned char *probe) {
  memset(probe, 0, 48);
  probe[0] = 1;  // bmHint: keep the frame interval
  probe[2] = (unsigned char)c->format_index;
  probe[3] = (unsigned char)c->frame_index;
  for (int i = 0; i < 4; i++) probe[4 + i] = (unsigned char)(c->interval >> 8 * i);
  int r = libusb_control_transfer(u->device, 0x21, 0x01, 0x0100, u->interface, probe,
                                  probe_length, TIMEOUT_MS);
  if (r >= 0) {
    r = libusb_control_transfer(u->device, 0xa1, 0x81, 0x0100, u->interface, probe,
                                probe_length, TIMEOUT_MS);
  }
  if (r >= 0) {
    r = libusb_control_transfer(u->device, 0x21, 0x01, 0x0200, u->interface, probe,
                                probe_length, TIMEOUT_MS);
  }
  return r < 0 ? r : 0;
}

JNIEXPORT jlong JNICALL Java_dk_selrelin_mediepartisan_UsbVideoInput_open(
    JNIEnv *env, jclass type, jint fd, jboolean magewell4k, jint requested_height, jintArray mode) {
  struct uvc *u = calloc(1, sizeof *u);
  if (!u) {
    fail(env, "Ikke nok hukommelse til USB-video", 0);
    return 0;
  }
  pthread_mutex_init(&u->lock, NULL);
  u->fid = -1;
  u->done = 1;
  struct libusb_config_descriptor *config = NULL;
  const char *error = "USB-videobiblioteket kunne ikke starte";
  libusb_set_option(NULL, LIBUSB_OPTION_NO_DEVICE_DISCOVERY);
  int r = libusb_init(&u->context);
  if (r < 0) {
    u->context = NULL;
    goto failed;
  }
  error = "USB-capture kunne ikke åbnes";
  r = libusb_wrap_sys_device(u->context, (intptr_t)fd, &u->device);
  if (r < 0) {
    u->device = NULL;
    goto failed;
  }
  error = "USB-enhedens beskrivelse kunne ikke læses";
  r = libusb_get_active_config_descriptor(libusb_get_device(u->device), &config);
  if (r < 0) goto failed;
  // The UVC version in the control interface header sets the probe length: 26, 34 or 48 bytes.
  int version = 0x0100;
  const struct libusb_interface *streaming = NULL;
  struct choice best = {0};
  for (int i = 0; i < config->bNumInterfaces; i++) {
    const struct libusb_interface_descriptor *d = &config->interface[i].altsetting[0];
    if (d->bInterfaceClass != LIBUSB_CLASS_VIDEO) continue;
    if (d->bInterfaceSubClass == 1 && d->extra_length >= 5 && d->extra[1] == 0x24
        && d->extra[2] == 0x01) {
      version = le16(d->extra + 3);
    }
    if (d->bInterfaceSubClass == 2 && !streaming) {
      streaming = &config->interface[i];
      u->interface = d->bInterfaceNumber;
      // The class-specific descriptors follow the interface descriptor, or its endpoint on some
      // bulk devices.
      int format = 0, format_index = 0;
      scan_formats(d->extra, d->extra_length, &format, &format_index, &best, requested_height,
                   magewell4k);
      for (int e = 0; e < d->bNumEndpoints; e++) {
        scan_formats(d->endpoint[e].extra, d->endpoint[e].extra_length, &format, &format_index,
                     &best, requested_height, magewell4k);
      }
    }
  }
  r = 0;
  error = "USB-enheden har ingen videostrøm";
  if (!streaming) goto failed;
  error = "USB-capture tilbyder hverken MJPEG eller YUY2";
  if (!best.format) goto failed;
  libusb_set_auto_detach_kernel_driver(u->device, 1);
  error = "USB-capture kunne ikke reserveres";
  r = libusb_claim_interface(u->device, u->interface);
  if (r < 0) goto failed;
  u->claimed = 1;
  error = "USB-capture afviste videoformatet";
  unsigned char probe[48];
  r = negotiate(u, &best, version >= 0x0150 ? 48 : version >= 0x0110 ? 34 : 26, probe);
  if (r < 0) goto failed;
  uint32_t frame_size = le32(probe + 18);
  int payload_size = (int)le32(probe + 22);
  // The smallest isochronous alternate setting that carries a whole payload, else the largest.
  int alternate = -1, size = 0;
  for (int a = 1; a < streaming->num_altsetting; a++) {
    const struct libusb_interface_descriptor *d = &streaming->altsetting[a];
    for (int e = 0; e < d->bNumEndpoints; e++) {
      const struct libusb_endpoint_descriptor *endpoint = &d->endpoint[e];
      if (!(endpoint->bEndpointAddress & LIBUSB_ENDPOINT_IN)
          || (endpoint->bmAttributes & 3) != LIBUSB_TRANSFER_TYPE_ISOCHRONOUS) {
        continue;
      }
      int s = packet_size(u, endpoint);
      if (alternate < 0 || (s >= payload_size && (size < payload_size || s < size))
          || (size < payload_size && s > size)) {
        alternate = d->bAlternateSetting;
        size = s;
        u->endpoint = endpoint->bEndpointAddress;
      }
    }
  }
  // Without isochronous settings the video comes on a bulk endpoint of the first setting.
  if (alternate < 0) {
    const struct libusb_interface_descriptor *d = &streaming->altsetting[0];
    for (int e = 0; e < d->bNumEndpoints; e++) {
      if ((d->endpoint[e].bEndpointAddress & LIBUSB_ENDPOINT_IN)
          && (d->endpoint[e].bmAttributes & 3) == LIBUSB_TRANSFER_TYPE_BULK) {
        u->endpoint = d->endpoint[e].bEndpointAddress;
      }
    }
  }
  r = 0;
  error = "USB-capture har intet videoendepunkt";
  if (!u->endpoint) goto failed;
  u->isochronous = alternate > 0;
  error = "USB-capture kunne ikke skifte båndbredde";
  if (u->isochronous) r = libusb_set_interface_alt_setting(u->device, u->interface, alternate);
  if (r < 0) goto failed;
  u->capacity = (size_t)best.width * best.height * 2;
  if (frame_size > u->capacity) u->capacity = frame_size;
  u->assembling = malloc(u->capacity);
  u->ready = malloc(u->capacity);
  // A bulk transfer holds one payload; a device naming no payload size sends whole frames.
  int length = u->isochronous ? size * ISO_PACKETS
                              : payload_size > 0 ? payload_size : (int)u->capacity;
  for (int i = 0; i < TRANSFERS && u->assembling && u->ready; i++) {
    struct libusb_transfer *t = libusb_alloc_transfer(u->isochronous ? ISO_PACKETS : 0);
    unsigned char *buffer = t ? malloc(length) : NULL;
    if (!buffer) {
      libusb_free_transfer(t);
      break;
    }
    if (u->isochronous) {
      libusb_fill_iso_transfer(t, u->device, u->endpoint, buffer, length, ISO_PACKETS, transferred,
                               u, 0);
      libusb_set_iso_packet_lengths(t, size);
    } else {
      libusb_fill_bulk_transfer(t, u->device, u->endpoint, buffer, length, transferred, u, 0);
    }
    u->transfers[i] = t;
  }
  error = "Ikke nok hukommelse til USB-video";
  if (!u->transfers[TRANSFERS - 1]) goto failed;
  error = "USB-capture kunne ikke starte videostrømmen";
  u->events_started = pthread_create(&u->events, NULL, handle_events, u) == 0;
  if (!u->events_started) goto failed;
  for (int i = 0; i < TRANSFERS; i++) {
    pthread_mutex_lock(&u->lock);
    r = libusb_submit_transfer(u->transfers[i]);
    if (r == 0) u->active++;
    pthread_mutex_unlock(&u->lock);
    if (r < 0) goto failed;
  }
  libusb_free_config_descriptor(config);
  jint values[] = {best.width, best.height, best.format};
  (*env)->SetIntArrayRegion(env, mode, 0, 3, values);
  return (jlong)(intptr_t)u;

failed:
  libusb_free_config_descriptor(config);
  fail(env, error, r);
  close_uvc(u);
  return 0;
}

JNIEXPORT jbyteArray JNICALL Java_dk_selrelin_mediepartisan_UsbVideoInput_read(JNIEnv *env,
                                                                               jclass type,
                                                                               jlong handle) {
  struct uvc *u = (struct uvc *)(intptr_t)handle;
  jbyteArray frame = NULL;
  pthread_mutex_lock(&u->lock);
  if (u->gone) {
    pthread_mutex_unlock(&u->lock);
    fail(env, "USB-capture er afbrudt", 0);
    return NULL;
  }
  if (u->fresh) {
    frame = (*env)->NewByteArray(env, (jsize)u->ready_length);
    if (frame) {
      (*env)->SetByteArrayRegion(env, frame, 0, (jsize)u->ready_length, (jbyte *)u->ready);
      u->fresh = 0;
    }
  }
  pthread_mutex_unlock(&u->lock);
  return frame;
}

JNIEXPORT void JNICALL Java_dk_selrelin_mediepartisan_UsbVideoInput_release(JNIEnv *env,
                                                                            jclass type,
                                                                            jlong handle) {
  close_uvc((struct uvc *)(intptr_t)handle);
}
