/*
 * Stand-in for the NDI runtime (libndi.so), which can't be had here; it is what a user imports as
 * libndi.so on this machine. It exports the NDI C API functions the app's bridge calls, with the
 * SDK's structure layouts, and does their work plainly over loopback TCP: a sender listens on a
 * free port of 127.0.0.1 (printed with its NDI name when it starts) and streams each frame it is
 * given to every connected receiver; a receiver connects to the "host:port" address it is given
 * and hands back the frames that arrive, video as sent and audio as planar float. No compression.
 * Instead of announcing senders on the network, a live sender has a record in ANNOUNCED, a file
 * named "PID-PORT" that holds its NDI name; the DNS-SD stand-in (DnsSdNetwork) finds it there.
 */
#define _POSIX_C_SOURCE 200809L

#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include "ndi.h"

#define MAX_RECEIVERS 16
/* Frames a receiver keeps of each kind before it drops the oldest. */
#define MAX_QUEUED 16
/* The folder of live senders' records; the DNS-SD stand-in lists its own process's. */
#define ANNOUNCED "/tmp/ndi-stand-in"

/* What goes over the wire before each frame's payload. */
struct header {
    int64_t timecode;
    uint32_t type, fourcc;
    /* Video: xres, yres, frame_rate_N, frame_rate_D. Audio: sample_rate, no_channels,
       no_samples, 0. */
    int32_t values[4];
    uint32_t size;
};

struct sender {
    char *name, record[64];
    int listener;
    pthread_t acceptor;
    pthread_mutex_t lock;
    int clients[MAX_RECEIVERS];
    int count;
};

struct frame {
    struct frame *next;
    uint64_t sequence;
    struct header header;
    uint8_t *data;
};

struct queue {
    struct frame *first, *last;
    int count;
};

struct NDIlib_recv_instance_type {
    int socket;
    pthread_t reader;
    pthread_mutex_t lock;
    pthread_cond_t arrived;
    struct queue video, audio;
    uint64_t sequence;
    bool closed;
};

static bool send_all(int socket, const void *data, size_t size) {
    const uint8_t *bytes = data;
    while (size > 0) {
        ssize_t sent = send(socket, bytes, size, MSG_NOSIGNAL);
        if (sent <= 0) return false;
        bytes += sent;
        size -= (size_t) sent;
    }
    return true;
}

static bool read_all(int socket, void *data, size_t size) {
    uint8_t *bytes = data;
    while (size > 0) {
        ssize_t got = recv(socket, bytes, size, 0);
        if (got <= 0) return false;
        bytes += got;
        size -= (size_t) got;
    }
    return true;
}

bool NDIlib_initialize(void) {
    return true;
}

static void *accept_receivers(void *argument) {
    struct sender *sender = argument;
    for (;;) {
        int client = accept(sender->listener, NULL, NULL);
        if (client < 0) return NULL;
        pthread_mutex_lock(&sender->lock);
        if (sender->count < MAX_RECEIVERS) sender->clients[sender->count++] = client;
        else close(client);
        pthread_mutex_unlock(&sender->lock);
    }
}

/*
 * The name NDI announces a source under, "MACHINE (NAME)": the machine name is the "machinename"
 * in $NDI_CONFIG_DIR/ndi-config.v1.json when set there, otherwise the host name.
 */
static char *full_name(const char *name) {
    char machine[256] = "", path[4096], text[4096];
    const char *directory = getenv("NDI_CONFIG_DIR");
    FILE *file = NULL;
    if (directory != NULL) {
        snprintf(path, sizeof path, "%s/ndi-config.v1.json", directory);
        file = fopen(path, "r");
    }
    if (file != NULL) {
        text[fread(text, 1, sizeof text - 1, file)] = '\0';
        fclose(file);
        const char *key = strstr(text, "\"machinename\"");
        if (key != NULL) sscanf(key + strlen("\"machinename\""), " : \"%255[^\"]", machine);
    }
    if (machine[0] == '\0' && gethostname(machine, sizeof machine - 1) != 0) strcpy(machine, "?");
    char *full = malloc(strlen(machine) + strlen(name) + 4);
    if (full != NULL) sprintf(full, "%s (%s)", machine, name);
    return full;
}

/* Writes the sender's record under a hidden name first, so a reader never sees half of it. */
static void announce(struct sender *sender, int port) {
    char hidden[sizeof sender->record + 1];
    // Every user's processes announce here, so the folder is shared like /tmp.
    if (mkdir(ANNOUNCED, 01777) == 0) chmod(ANNOUNCED, 01777);
    snprintf(sender->record, sizeof sender->record, ANNOUNCED "/%ld-%d", (long) getpid(), port);
    snprintf(hidden, sizeof hidden, ANNOUNCED "/.%s", strrchr(sender->record, '/') + 1);
    FILE *file = fopen(hidden, "w");
    bool written = file != NULL && fputs(sender->name, file) >= 0;
    if (file != NULL && fclose(file) != 0) written = false;
    if (written && rename(hidden, sender->record) == 0) return;
    unlink(hidden);
    fprintf(stderr, "NDI stand-in: %s could not be announced\n", sender->name);
}

NDIlib_send_instance_t NDIlib_send_create(const NDIlib_send_create_t *settings) {
    struct sender *sender = calloc(1, sizeof *sender);
    if (sender == NULL) return NULL;
    sender->name = full_name(settings != NULL && settings->p_ndi_name != NULL
            ? settings->p_ndi_name : "NDI");
    sender->listener = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in address = {0};
    address.sin_family = AF_INET;
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    socklen_t length = sizeof address;
    if (sender->name == NULL || sender->listener < 0
            || bind(sender->listener, (struct sockaddr *) &address, sizeof address) != 0
            || listen(sender->listener, MAX_RECEIVERS) != 0
            || getsockname(sender->listener, (struct sockaddr *) &address, &length) != 0) {
        if (sender->listener >= 0) close(sender->listener);
        free(sender->name);
        free(sender);
        return NULL;
    }
    pthread_mutex_init(&sender->lock, NULL);
    pthread_create(&sender->acceptor, NULL, accept_receivers, sender);
    fprintf(stderr, "NDI stand-in: %s sends on 127.0.0.1:%d\n", sender->name,
            ntohs(address.sin_port));
    announce(sender, ntohs(address.sin_port));
    return sender;
}

/* Sends one frame to every receiver; a receiver that has gone is dropped. */
static void broadcast(struct sender *sender, const struct header *header, const void *data) {
    pthread_mutex_lock(&sender->lock);
    for (int i = 0; i < sender->count;) {
        if (send_all(sender->clients[i], header, sizeof *header)
                && send_all(sender->clients[i], data, header->size)) {
            i++;
            continue;
        }
        close(sender->clients[i]);
        sender->clients[i] = sender->clients[--sender->count];
    }
    pthread_mutex_unlock(&sender->lock);
}

/* Only packed 32-bit pixels (BGRA, BGRX, RGBA, RGBX) are streamed; rows go without padding. */
void NDIlib_send_send_video_v2(NDIlib_send_instance_t instance,
        const NDIlib_video_frame_v2_t *video) {
    if (video == NULL || video->xres <= 0 || video->yres <= 0) return;
    size_t row = (size_t) video->xres * 4;
    size_t stride = video->line_stride_in_bytes > 0 ? (size_t) video->line_stride_in_bytes : row;
    uint8_t *pixels = malloc(row * (size_t) video->yres);
    if (pixels == NULL) return;
    for (int y = 0; y < video->yres; y++) {
        memcpy(pixels + (size_t) y * row, video->p_data + (size_t) y * stride, row);
    }
    struct header header = {
        video->timecode, NDIlib_frame_type_video, (uint32_t) video->FourCC,
        {video->xres, video->yres, video->frame_rate_N, video->frame_rate_D},
        (uint32_t) (row * (size_t) video->yres)
    };
    broadcast(instance, &header, pixels);
    free(pixels);
}

void NDIlib_util_send_send_audio_interleaved_16s(NDIlib_send_instance_t instance,
        const NDIlib_audio_frame_interleaved_16s_t *audio) {
    if (audio == NULL || audio->no_channels <= 0 || audio->no_samples <= 0) return;
    struct header header = {
        audio->timecode, NDIlib_frame_type_audio, 0,
        {audio->sample_rate, audio->no_channels, audio->no_samples, 0},
        (uint32_t) ((size_t) audio->no_samples * audio->no_channels * sizeof(int16_t))
    };
    broadcast(instance, &header, audio->p_data);
}

void NDIlib_send_destroy(NDIlib_send_instance_t instance) {
    struct sender *sender = instance;
    if (sender == NULL) return;
    unlink(sender->record);
    // Shutting the listener down wakes the blocked accept.
    shutdown(sender->listener, SHUT_RDWR);
    pthread_join(sender->acceptor, NULL);
    close(sender->listener);
    for (int i = 0; i < sender->count; i++) close(sender->clients[i]);
    pthread_mutex_destroy(&sender->lock);
    fprintf(stderr, "NDI stand-in: %s stopped\n", sender->name);
    free(sender->name);
    free(sender);
}

static struct frame *take(struct queue *queue) {
    struct frame *frame = queue->first;
    queue->first = frame->next;
    if (queue->first == NULL) queue->last = NULL;
    queue->count--;
    return frame;
}

static void *read_frames(void *argument) {
    struct NDIlib_recv_instance_type *receiver = argument;
    for (;;) {
        struct frame *frame = calloc(1, sizeof *frame);
        if (frame == NULL || !read_all(receiver->socket, &frame->header, sizeof frame->header)
                || (frame->data = malloc(frame->header.size ? frame->header.size : 1)) == NULL
                || !read_all(receiver->socket, frame->data, frame->header.size)) {
            if (frame != NULL) free(frame->data);
            free(frame);
            pthread_mutex_lock(&receiver->lock);
            receiver->closed = true;
            pthread_cond_broadcast(&receiver->arrived);
            pthread_mutex_unlock(&receiver->lock);
            return NULL;
        }
        pthread_mutex_lock(&receiver->lock);
        struct queue *queue = frame->header.type == NDIlib_frame_type_video
                ? &receiver->video : &receiver->audio;
        if (queue->count == MAX_QUEUED) {
            struct frame *oldest = take(queue);
            free(oldest->data);
            free(oldest);
        }
        frame->sequence = receiver->sequence++;
        if (queue->last != NULL) queue->last->next = frame;
        else queue->first = frame;
        queue->last = frame;
        queue->count++;
        pthread_cond_broadcast(&receiver->arrived);
        pthread_mutex_unlock(&receiver->lock);
    }
}

NDIlib_recv_instance_t NDIlib_recv_create_v3(const NDIlib_recv_create_v3_t *settings) {
    if (settings == NULL || settings->source_to_connect_to.p_url_address == NULL) return NULL;
    // "host:port", where an IPv6 host is in brackets.
    char host[256];
    const char *url = settings->source_to_connect_to.p_url_address;
    const char *colon = strrchr(url, ':');
    if (colon == NULL || (size_t) (colon - url) >= sizeof host) return NULL;
    size_t length = (size_t) (colon - url);
    if (length >= 2 && url[0] == '[' && url[length - 1] == ']') {
        url++;
        length -= 2;
    }
    memcpy(host, url, length);
    host[length] = '\0';
    struct addrinfo hints = {0}, *found;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, colon + 1, &hints, &found) != 0) return NULL;
    int connection = socket(found->ai_family, SOCK_STREAM, 0);
    if (connection >= 0 && connect(connection, found->ai_addr, found->ai_addrlen) != 0) {
        close(connection);
        connection = -1;
    }
    freeaddrinfo(found);
    if (connection < 0) return NULL;
    struct NDIlib_recv_instance_type *receiver = calloc(1, sizeof *receiver);
    if (receiver == NULL) {
        close(connection);
        return NULL;
    }
    receiver->socket = connection;
    pthread_mutex_init(&receiver->lock, NULL);
    pthread_cond_init(&receiver->arrived, NULL);
    pthread_create(&receiver->reader, NULL, read_frames, receiver);
    return receiver;
}

/* Hands the frame over as the SDK does: video as sent, audio as planar float. */
static NDIlib_frame_type_e hand_over(struct frame *frame, NDIlib_video_frame_v2_t *video,
        NDIlib_audio_frame_v2_t *audio) {
    const struct header *header = &frame->header;
    if (header->type == NDIlib_frame_type_video) {
        memset(video, 0, sizeof *video);
        video->xres = header->values[0];
        video->yres = header->values[1];
        video->FourCC = (NDIlib_FourCC_video_type_e) header->fourcc;
        video->frame_rate_N = header->values[2];
        video->frame_rate_D = header->values[3];
        video->picture_aspect_ratio = (float) video->xres / (float) video->yres;
        video->frame_format_type = NDIlib_frame_format_type_progressive;
        video->timecode = header->timecode;
        video->p_data = frame->data;
        video->line_stride_in_bytes = video->xres * 4;
        free(frame);
        return NDIlib_frame_type_video;
    }
    int channels = header->values[1], samples = header->values[2];
    float *planar = malloc((size_t) channels * samples * sizeof *planar);
    if (planar != NULL) {
        const uint8_t *bytes = frame->data;
        for (int i = 0; i < samples; i++) {
            for (int channel = 0; channel < channels; channel++) {
                int16_t sample;
                memcpy(&sample, bytes + ((size_t) i * channels + channel) * sizeof sample,
                        sizeof sample);
                planar[(size_t) channel * samples + i] = sample / 32768.0f;
            }
        }
    }
    memset(audio, 0, sizeof *audio);
    audio->sample_rate = header->values[0];
    audio->no_channels = planar == NULL ? 0 : channels;
    audio->no_samples = planar == NULL ? 0 : samples;
    audio->timecode = header->timecode;
    audio->p_data = planar;
    audio->channel_stride_in_bytes = samples * (int) sizeof *planar;
    free(frame->data);
    free(frame);
    return NDIlib_frame_type_audio;
}

NDIlib_frame_type_e NDIlib_recv_capture_v2(NDIlib_recv_instance_t receiver,
        NDIlib_video_frame_v2_t *video, NDIlib_audio_frame_v2_t *audio,
        NDIlib_metadata_frame_t *metadata, uint32_t timeout_in_ms) {
    (void) metadata;
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += timeout_in_ms / 1000;
    deadline.tv_nsec += (long) (timeout_in_ms % 1000) * 1000000L;
    if (deadline.tv_nsec >= 1000000000L) {
        deadline.tv_sec++;
        deadline.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&receiver->lock);
    for (;;) {
        // Of the kinds asked for, the frame that arrived first goes out first.
        struct queue *queue = NULL;
        if (video != NULL && receiver->video.first != NULL) queue = &receiver->video;
        if (audio != NULL && receiver->audio.first != NULL && (queue == NULL
                || receiver->audio.first->sequence < queue->first->sequence)) {
            queue = &receiver->audio;
        }
        if (queue != NULL) {
            struct frame *frame = take(queue);
            pthread_mutex_unlock(&receiver->lock);
            return hand_over(frame, video, audio);
        }
        if (receiver->closed) {
            pthread_mutex_unlock(&receiver->lock);
            return NDIlib_frame_type_error;
        }
        if (pthread_cond_timedwait(&receiver->arrived, &receiver->lock, &deadline) != 0) {
            pthread_mutex_unlock(&receiver->lock);
            return NDIlib_frame_type_none;
        }
    }
}

void NDIlib_recv_free_video_v2(NDIlib_recv_instance_t receiver,
        const NDIlib_video_frame_v2_t *video) {
    (void) receiver;
    free(video->p_data);
}

void NDIlib_recv_free_audio_v2(NDIlib_recv_instance_t receiver,
        const NDIlib_audio_frame_v2_t *audio) {
    (void) receiver;
    free(audio->p_data);
}

void NDIlib_recv_destroy(NDIlib_recv_instance_t receiver) {
    if (receiver == NULL) return;
    shutdown(receiver->socket, SHUT_RDWR);
    pthread_join(receiver->reader, NULL);
    close(receiver->socket);
    struct queue *queues[] = {&receiver->video, &receiver->audio};
    for (int i = 0; i < 2; i++) {
        while (queues[i]->first != NULL) {
            struct frame *frame = take(queues[i]);
            free(frame->data);
            free(frame);
        }
    }
    pthread_cond_destroy(&receiver->arrived);
    pthread_mutex_destroy(&receiver->lock);
    free(receiver);
}
