/*
 * The app's JNI bridge to NDI (NdiRuntime, NdiStream and NdiReceiver). It loads the runtime the
 * user imported (libndi.so) with dlopen from the path the Java code passes, resolves the NDI C API
 * functions by name, and sends and receives through them. Bitmap pixels are read and written
 * through the Bitmap's own Java methods, so the same code runs with any Bitmap implementation.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "ndi.h"

/* The rate the app records and plays at. */
#define SAMPLE_RATE 48000

struct ndi {
    bool (*initialize)(void);
    NDIlib_send_instance_t (*send_create)(const NDIlib_send_create_t *);
    void (*send_video)(NDIlib_send_instance_t, const NDIlib_video_frame_v2_t *);
    void (*send_audio)(NDIlib_send_instance_t, const NDIlib_audio_frame_interleaved_16s_t *);
    void (*send_destroy)(NDIlib_send_instance_t);
    NDIlib_recv_instance_t (*recv_create)(const NDIlib_recv_create_v3_t *);
    NDIlib_frame_type_e (*recv_capture)(NDIlib_recv_instance_t, NDIlib_video_frame_v2_t *,
            NDIlib_audio_frame_v2_t *, NDIlib_metadata_frame_t *, uint32_t);
    void (*recv_free_video)(NDIlib_recv_instance_t, const NDIlib_video_frame_v2_t *);
    void (*recv_free_audio)(NDIlib_recv_instance_t, const NDIlib_audio_frame_v2_t *);
    void (*recv_destroy)(NDIlib_recv_instance_t);
};

struct sender {
    struct ndi ndi;
    NDIlib_send_instance_t instance;
    jintArray pixels;
    uint8_t *frame;
    int16_t *samples;
    size_t sample_capacity;
};

struct receiver {
    struct ndi ndi;
    NDIlib_recv_instance_t instance;
    jintArray pixels;
    jint *image;
    /* Received audio not yet handed out, as 16-bit little-endian stereo at 48 kHz. */
    uint8_t *pending;
    size_t pending_bytes, pending_capacity;
};

static bool resolve(void *library, const char *name, void *function) {
    void *symbol = dlsym(library, name);
    memcpy(function, &symbol, sizeof symbol);
    return symbol != NULL;
}

static void *open_library(JNIEnv *env, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    if (file == NULL) return NULL;
    void *library = dlopen(file, RTLD_NOW | RTLD_LOCAL);
    (*env)->ReleaseStringUTFChars(env, path, file);
    return library;
}

static bool resolve_all(void *library, struct ndi *ndi) {
    return resolve(library, "NDIlib_initialize", &ndi->initialize)
            && resolve(library, "NDIlib_send_create", &ndi->send_create)
            && resolve(library, "NDIlib_send_send_video_v2", &ndi->send_video)
            && resolve(library, "NDIlib_util_send_send_audio_interleaved_16s", &ndi->send_audio)
            && resolve(library, "NDIlib_send_destroy", &ndi->send_destroy)
            && resolve(library, "NDIlib_recv_create_v3", &ndi->recv_create)
            && resolve(library, "NDIlib_recv_capture_v2", &ndi->recv_capture)
            && resolve(library, "NDIlib_recv_free_video_v2", &ndi->recv_free_video)
            && resolve(library, "NDIlib_recv_free_audio_v2", &ndi->recv_free_audio)
            && resolve(library, "NDIlib_recv_destroy", &ndi->recv_destroy);
}

/*
 * Loads and initializes the runtime. A runtime in use is never unloaded: NDI may keep threads
 * running after its senders and receivers are destroyed.
 */
static bool load(JNIEnv *env, jstring path, struct ndi *ndi) {
    void *library = open_library(env, path);
    return library != NULL && resolve_all(library, ndi) && ndi->initialize();
}

/* A global int array of count pixels, made again only when the count changes. */
static jintArray pixel_array(JNIEnv *env, jintArray *cached, jsize count) {
    if (*cached != NULL && (*env)->GetArrayLength(env, *cached) == count) return *cached;
    if (*cached != NULL) (*env)->DeleteGlobalRef(env, *cached);
    *cached = NULL;
    jintArray local = (*env)->NewIntArray(env, count);
    if (local == NULL) return NULL;
    *cached = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return *cached;
}

static jint bitmap_int(JNIEnv *env, jobject bitmap, const char *method) {
    jclass type = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, method, "()I"));
}

/* Calls getPixels or setPixels (pixels, 0, width, 0, 0, width, height) on the bitmap. */
static bool bitmap_pixels(JNIEnv *env, jobject bitmap, const char *method, jintArray pixels,
        jint width, jint height) {
    jclass type = (*env)->GetObjectClass(env, bitmap);
    jmethodID id = (*env)->GetMethodID(env, type, method, "([IIIIIII)V");
    if (id == NULL) return false;
    (*env)->CallVoidMethod(env, bitmap, id, pixels, 0, width, 0, 0, width, height);
    return !(*env)->ExceptionCheck(env);
}

JNIEXPORT jboolean JNICALL Java_dk_selrelin_mediepartisan_NdiRuntime_validate(
        JNIEnv *env, jclass type, jstring path) {
    // Only looks: the candidate is neither initialized nor kept loaded.
    void *library = open_library(env, path);
    if (library == NULL) return JNI_FALSE;
    struct ndi ndi;
    bool complete = resolve_all(library, &ndi);
    dlclose(library);
    return complete ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_dk_selrelin_mediepartisan_NdiStream_open(
        JNIEnv *env, jclass type, jstring library, jbyteArray name) {
    struct sender *sender = calloc(1, sizeof *sender);
    if (sender == NULL) return 0;
    if (load(env, library, &sender->ndi)) {
        // The name arrives NUL-terminated. Sending is paced by NdiStream, not by NDI's clock.
        jbyte *text = (*env)->GetByteArrayElements(env, name, NULL);
        if (text != NULL) {
            NDIlib_send_create_t settings = {(const char *) text, NULL, false, false};
            sender->instance = sender->ndi.send_create(&settings);
            (*env)->ReleaseByteArrayElements(env, name, text, JNI_ABORT);
        }
    }
    if (sender->instance == NULL) {
        free(sender);
        return 0;
    }
    return (jlong) (intptr_t) sender;
}

JNIEXPORT jboolean JNICALL Java_dk_selrelin_mediepartisan_NdiStream_sendVideo(
        JNIEnv *env, jclass type, jlong handle, jobject bitmap, jlong timecode) {
    struct sender *sender = (struct sender *) (intptr_t) handle;
    jint width = bitmap_int(env, bitmap, "getWidth");
    jint height = bitmap_int(env, bitmap, "getHeight");
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    size_t count = (size_t) width * height;
    jintArray pixels = pixel_array(env, &sender->pixels, (jsize) count);
    if (pixels == NULL || !bitmap_pixels(env, bitmap, "getPixels", pixels, width, height)) {
        return JNI_FALSE;
    }
    uint8_t *frame = realloc(sender->frame, count * 4);
    if (frame == NULL) return JNI_FALSE;
    sender->frame = frame;
    (*env)->GetIntArrayRegion(env, pixels, 0, (jsize) count, (jint *) frame);
    // Each 0xAARRGGBB int becomes the bytes B, G, R, A in its own place.
    for (size_t i = 0; i < count; i++) {
        uint32_t argb = (uint32_t) ((jint *) frame)[i];
        frame[4 * i] = (uint8_t) argb;
        frame[4 * i + 1] = (uint8_t) (argb >> 8);
        frame[4 * i + 2] = (uint8_t) (argb >> 16);
        frame[4 * i + 3] = (uint8_t) (argb >> 24);
    }
    NDIlib_video_frame_v2_t video = {0};
    video.xres = width;
    video.yres = height;
    video.FourCC = NDIlib_FourCC_video_type_BGRA;
    // NdiStream sends a frame every 40 ms.
    video.frame_rate_N = 25;
    video.frame_rate_D = 1;
    video.picture_aspect_ratio = (float) width / (float) height;
    video.frame_format_type = NDIlib_frame_format_type_progressive;
    video.timecode = timecode;
    video.p_data = frame;
    video.line_stride_in_bytes = width * 4;
    sender->ndi.send_video(sender->instance, &video);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_dk_selrelin_mediepartisan_NdiStream_sendAudio(
        JNIEnv *env, jclass type, jlong handle, jbyteArray pcm, jint channels, jlong timecode) {
    struct sender *sender = (struct sender *) (intptr_t) handle;
    size_t count = (size_t) (*env)->GetArrayLength(env, pcm) / 2;
    count -= count % (size_t) channels;
    if (count > sender->sample_capacity) {
        int16_t *grown = realloc(sender->samples, count * sizeof *grown);
        if (grown == NULL) return;
        sender->samples = grown;
        sender->sample_capacity = count;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
    if (bytes == NULL) return;
    // The samples arrive little-endian.
    for (size_t i = 0; i < count; i++) {
        sender->samples[i] = (int16_t) ((uint8_t) bytes[2 * i]
                | (uint16_t) ((uint8_t) bytes[2 * i + 1] << 8));
    }
    (*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
    NDIlib_audio_frame_interleaved_16s_t audio = {
        SAMPLE_RATE, channels, (int) (count / (size_t) channels), timecode, 0, sender->samples
    };
    sender->ndi.send_audio(sender->instance, &audio);
}

JNIEXPORT void JNICALL Java_dk_selrelin_mediepartisan_NdiStream_destroy(
        JNIEnv *env, jclass type, jlong handle) {
    struct sender *sender = (struct sender *) (intptr_t) handle;
    sender->ndi.send_destroy(sender->instance);
    if (sender->pixels != NULL) (*env)->DeleteGlobalRef(env, sender->pixels);
    free(sender->frame);
    free(sender->samples);
    free(sender);
}

JNIEXPORT jlong JNICALL Java_dk_selrelin_mediepartisan_NdiReceiver_open(
        JNIEnv *env, jclass type, jstring library, jstring source, jstring address) {
    struct receiver *receiver = calloc(1, sizeof *receiver);
    if (receiver == NULL) return 0;
    if (load(env, library, &receiver->ndi)) {
        const char *name = (*env)->GetStringUTFChars(env, source, NULL);
        const char *url = name == NULL ? NULL : (*env)->GetStringUTFChars(env, address, NULL);
        if (url != NULL) {
            NDIlib_recv_create_v3_t settings = {
                {name, url}, NDIlib_recv_color_format_BGRX_BGRA, NDIlib_recv_bandwidth_highest,
                false, NULL
            };
            receiver->instance = receiver->ndi.recv_create(&settings);
            (*env)->ReleaseStringUTFChars(env, address, url);
        }
        if (name != NULL) (*env)->ReleaseStringUTFChars(env, source, name);
    }
    if (receiver->instance == NULL) {
        free(receiver);
        return 0;
    }
    return (jlong) (intptr_t) receiver;
}

/* Scales a BGRA or BGRX frame into the caller's bitmap, taking the nearest pixel. */
static bool draw(JNIEnv *env, struct receiver *receiver, const NDIlib_video_frame_v2_t *frame,
        jobject target) {
    jint width = bitmap_int(env, target, "getWidth");
    jint height = bitmap_int(env, target, "getHeight");
    if ((*env)->ExceptionCheck(env)) return false;
    size_t count = (size_t) width * height;
    jintArray pixels = pixel_array(env, &receiver->pixels, (jsize) count);
    jint *image = pixels == NULL ? NULL : realloc(receiver->image, count * sizeof *image);
    if (image == NULL) return false;
    receiver->image = image;
    uint32_t opaque = frame->FourCC == NDIlib_FourCC_video_type_BGRX ? 0xff : 0;
    for (jint y = 0; y < height; y++) {
        const uint8_t *row = frame->p_data
                + (size_t) (y * frame->yres / height) * frame->line_stride_in_bytes;
        for (jint x = 0; x < width; x++) {
            const uint8_t *pixel = row + (size_t) (x * frame->xres / width) * 4;
            image[(size_t) y * width + x] = (jint) ((pixel[3] | opaque) << 24
                    | (uint32_t) pixel[2] << 16 | (uint32_t) pixel[1] << 8 | pixel[0]);
        }
    }
    (*env)->SetIntArrayRegion(env, pixels, 0, (jsize) count, image);
    return bitmap_pixels(env, target, "setPixels", pixels, width, height);
}

JNIEXPORT jboolean JNICALL Java_dk_selrelin_mediepartisan_NdiReceiver_video(
        JNIEnv *env, jclass type, jlong handle, jobject target) {
    struct receiver *receiver = (struct receiver *) (intptr_t) handle;
    NDIlib_video_frame_v2_t frame, newest;
    bool received = false;
    // Frames that queued up since the last call are skipped for the newest.
    while (receiver->ndi.recv_capture(receiver->instance, &frame, NULL, NULL, 0)
            == NDIlib_frame_type_video) {
        if (received) receiver->ndi.recv_free_video(receiver->instance, &newest);
        newest = frame;
        received = true;
    }
    if (!received) return JNI_FALSE;
    bool written = (newest.FourCC == NDIlib_FourCC_video_type_BGRA
            || newest.FourCC == NDIlib_FourCC_video_type_BGRX)
            && draw(env, receiver, &newest, target);
    receiver->ndi.recv_free_video(receiver->instance, &newest);
    return written ? JNI_TRUE : JNI_FALSE;
}

/* Adds a planar float frame as 16-bit stereo at 48 kHz; mono plays on both sides. */
static void append_audio(struct receiver *receiver, const NDIlib_audio_frame_v2_t *frame) {
    if (frame->sample_rate <= 0 || frame->no_channels <= 0) return;
    size_t frames = (size_t) ((int64_t) frame->no_samples * SAMPLE_RATE / frame->sample_rate);
    size_t needed = receiver->pending_bytes + frames * 4;
    if (needed > receiver->pending_capacity) {
        uint8_t *grown = realloc(receiver->pending, needed);
        if (grown == NULL) return;
        receiver->pending = grown;
        receiver->pending_capacity = needed;
    }
    uint8_t *out = receiver->pending + receiver->pending_bytes;
    for (size_t i = 0; i < frames; i++) {
        size_t source = (size_t) ((int64_t) i * frame->sample_rate / SAMPLE_RATE);
        for (int channel = 0; channel < 2; channel++) {
            const float *samples = (const float *) ((const uint8_t *) frame->p_data
                    + (size_t) (channel < frame->no_channels ? channel : 0)
                    * frame->channel_stride_in_bytes);
            float value = samples[source] * 32768.0f;
            int16_t sample = value >= 32767.0f ? 32767
                    : value <= -32768.0f ? -32768 : (int16_t) value;
            *out++ = (uint8_t) sample;
            *out++ = (uint8_t) ((uint16_t) sample >> 8);
        }
    }
    receiver->pending_bytes = needed;
}

JNIEXPORT jint JNICALL Java_dk_selrelin_mediepartisan_NdiReceiver_audio(
        JNIEnv *env, jclass type, jlong handle, jbyteArray target) {
    struct receiver *receiver = (struct receiver *) (intptr_t) handle;
    size_t wanted = (size_t) (*env)->GetArrayLength(env, target) / 4 * 4;
    NDIlib_audio_frame_v2_t frame;
    while (receiver->pending_bytes < wanted && receiver->ndi.recv_capture(
            receiver->instance, NULL, &frame, NULL, 0) == NDIlib_frame_type_audio) {
        append_audio(receiver, &frame);
        receiver->ndi.recv_free_audio(receiver->instance, &frame);
    }
    size_t count = receiver->pending_bytes < wanted ? receiver->pending_bytes : wanted;
    if (count == 0) return 0;
    (*env)->SetByteArrayRegion(env, target, 0, (jsize) count, (const jbyte *) receiver->pending);
    receiver->pending_bytes -= count;
    memmove(receiver->pending, receiver->pending + count, receiver->pending_bytes);
    return (jint) count;
}

JNIEXPORT void JNICALL Java_dk_selrelin_mediepartisan_NdiReceiver_destroy(
        JNIEnv *env, jclass type, jlong handle) {
    struct receiver *receiver = (struct receiver *) (intptr_t) handle;
    receiver->ndi.recv_destroy(receiver->instance);
    if (receiver->pixels != NULL) (*env)->DeleteGlobalRef(env, receiver->pixels);
    free(receiver->image);
    free(receiver->pending);
    free(receiver);
}
