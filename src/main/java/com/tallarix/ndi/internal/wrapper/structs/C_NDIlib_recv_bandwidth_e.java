package com.tallarix.ndi.internal.wrapper.structs;

/**
 * Values are not ordered by data volume: lowest (0) includes video, yet sits below audio_only
 * (10).
 */
public interface C_NDIlib_recv_bandwidth_e {
    // Receive metadata.
    int NDIlib_recv_bandwidth_metadata_only = -10;

    // Receive metadata, audio.
    int NDIlib_recv_bandwidth_audio_only = 10;

    // Receive metadata, audio, video at a lower bandwidth and resolution.
    int NDIlib_recv_bandwidth_lowest = 0;

    // Receive metadata, audio, video at full resolution.
    int NDIlib_recv_bandwidth_highest = 100;
}
