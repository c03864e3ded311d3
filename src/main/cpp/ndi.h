/*
 * The part of the NDI SDK's C API (Processing.NDI.*.h) that the bridge calls: the same names,
 * values and structure layouts, written out here because the SDK is not part of the build.
 */
#ifndef MEDIEPARTISAN_NDI_H
#define MEDIEPARTISAN_NDI_H

#include <stdbool.h>
#include <stdint.h>

#define NDI_LIB_FOURCC(a, b, c, d) ((uint32_t) (uint8_t) (a) | ((uint32_t) (uint8_t) (b) << 8) \
        | ((uint32_t) (uint8_t) (c) << 16) | ((uint32_t) (uint8_t) (d) << 24))

typedef enum NDIlib_frame_type_e {
    NDIlib_frame_type_none = 0,
    NDIlib_frame_type_video = 1,
    NDIlib_frame_type_audio = 2,
    NDIlib_frame_type_metadata = 3,
    NDIlib_frame_type_error = 4,
    NDIlib_frame_type_max = 0x7fffffff
} NDIlib_frame_type_e;

typedef enum NDIlib_FourCC_video_type_e {
    NDIlib_FourCC_video_type_BGRA = NDI_LIB_FOURCC('B', 'G', 'R', 'A'),
    NDIlib_FourCC_video_type_BGRX = NDI_LIB_FOURCC('B', 'G', 'R', 'X'),
    NDIlib_FourCC_video_type_max = 0x7fffffff
} NDIlib_FourCC_video_type_e;

typedef enum NDIlib_frame_format_type_e {
    NDIlib_frame_format_type_progressive = 1,
    NDIlib_frame_format_type_max = 0x7fffffff
} NDIlib_frame_format_type_e;

typedef enum NDIlib_recv_color_format_e {
    NDIlib_recv_color_format_BGRX_BGRA = 0,
    NDIlib_recv_color_format_max = 0x7fffffff
} NDIlib_recv_color_format_e;

typedef enum NDIlib_recv_bandwidth_e {
    NDIlib_recv_bandwidth_highest = 100,
    NDIlib_recv_bandwidth_max = 0x7fffffff
} NDIlib_recv_bandwidth_e;

typedef struct NDIlib_source_t {
    const char *p_ndi_name;
    const char *p_url_address;
} NDIlib_source_t;

typedef struct NDIlib_send_create_t {
    const char *p_ndi_name;
    const char *p_groups;
    bool clock_video, clock_audio;
} NDIlib_send_create_t;

typedef struct NDIlib_recv_create_v3_t {
    NDIlib_source_t source_to_connect_to;
    NDIlib_recv_color_format_e color_format;
    NDIlib_recv_bandwidth_e bandwidth;
    bool allow_video_fields;
    const char *p_ndi_recv_name;
} NDIlib_recv_create_v3_t;

typedef struct NDIlib_video_frame_v2_t {
    int xres, yres;
    NDIlib_FourCC_video_type_e FourCC;
    int frame_rate_N, frame_rate_D;
    float picture_aspect_ratio;
    NDIlib_frame_format_type_e frame_format_type;
    int64_t timecode;
    uint8_t *p_data;
    int line_stride_in_bytes;
    const char *p_metadata;
    int64_t timestamp;
} NDIlib_video_frame_v2_t;

/* Planar 32-bit float samples, channel_stride_in_bytes apart. */
typedef struct NDIlib_audio_frame_v2_t {
    int sample_rate;
    int no_channels;
    int no_samples;
    int64_t timecode;
    float *p_data;
    int channel_stride_in_bytes;
    const char *p_metadata;
    int64_t timestamp;
} NDIlib_audio_frame_v2_t;

typedef struct NDIlib_audio_frame_interleaved_16s_t {
    int sample_rate;
    int no_channels;
    int no_samples;
    int64_t timecode;
    int reference_level;
    int16_t *p_data;
} NDIlib_audio_frame_interleaved_16s_t;

/* Only ever passed as NULL here. */
typedef struct NDIlib_metadata_frame_t NDIlib_metadata_frame_t;

typedef void *NDIlib_send_instance_t;
typedef struct NDIlib_recv_instance_type *NDIlib_recv_instance_t;

bool NDIlib_initialize(void);
NDIlib_send_instance_t NDIlib_send_create(const NDIlib_send_create_t *p_create_settings);
void NDIlib_send_send_video_v2(NDIlib_send_instance_t p_instance,
        const NDIlib_video_frame_v2_t *p_video_data);
void NDIlib_util_send_send_audio_interleaved_16s(NDIlib_send_instance_t p_instance,
        const NDIlib_audio_frame_interleaved_16s_t *p_audio_data);
void NDIlib_send_destroy(NDIlib_send_instance_t p_instance);
NDIlib_recv_instance_t NDIlib_recv_create_v3(const NDIlib_recv_create_v3_t *p_create_settings);
NDIlib_frame_type_e NDIlib_recv_capture_v2(NDIlib_recv_instance_t p_instance,
        NDIlib_video_frame_v2_t *p_video_data, NDIlib_audio_frame_v2_t *p_audio_data,
        NDIlib_metadata_frame_t *p_metadata, uint32_t timeout_in_ms);
void NDIlib_recv_free_video_v2(NDIlib_recv_instance_t p_instance,
        const NDIlib_video_frame_v2_t *p_video_data);
void NDIlib_recv_free_audio_v2(NDIlib_recv_instance_t p_instance,
        const NDIlib_audio_frame_v2_t *p_audio_data);
void NDIlib_recv_destroy(NDIlib_recv_instance_t p_instance);

#endif
