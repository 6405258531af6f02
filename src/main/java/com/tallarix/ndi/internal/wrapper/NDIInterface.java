/*
 * Declares the native NDI entry points that JNA binds by method name, grouped into finder,
 * receiver, sender, frame-sync and routing calls. Each create call returns an opaque Pointer
 * handle that the caller passes to every later call of that group and hands to the matching
 * destroy call. Structure arguments travel as native pointers: JNA writes their Java fields to
 * native memory before the call and reads them back afterwards, so capture calls fill
 * caller-supplied frame objects in place.
 */
package com.tallarix.ndi.internal.wrapper;

import com.tallarix.ndi.internal.wrapper.structs.NDIlib_audio_frame_v2_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_audio_frame_v3_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_find_create_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_metadata_frame_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_recv_create_v3_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_recv_performance_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_recv_queue_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_routing_create_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_send_create_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_source_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_tally_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * JNA interface for NewTek NDI Library.
 * Maps to the native NDI SDK functions.
 */
public interface NDIInterface extends Library {
    
    // Initialize
    boolean NDIlib_initialize();

    // Finder
    Pointer NDIlib_find_create_v2(NDIlib_find_create_t p_create_settings);
    /**
     * Java long maps to a 64-bit native integer in JNA, and the boolean result is read from a
     * native int.
     */
    boolean NDIlib_find_wait_for_sources(Pointer p_instance, long timeout_in_ms);
    /**
     * JNA builds the returned Structure from the native pointer, or returns null for a null
     * pointer; p_no_sources is an out-parameter the native call writes through.
     */
    NDIlib_source_t NDIlib_find_get_current_sources(Pointer p_instance, IntByReference p_no_sources);
    NDIlib_source_t NDIlib_find_get_sources(Pointer p_instance, IntByReference p_no_sources, long timeout_in_ms);

    // Receiver
    Pointer NDIlib_recv_create_v3(NDIlib_recv_create_v3_t p_create_settings);
    void NDIlib_find_destroy(Pointer p_instance);
    boolean NDIlib_recv_set_tally(Pointer p_instance, NDIlib_tally_t p_tally);
    /**
     * Returns a raw Pointer rather than a String, so the caller can hand it back to
     * NDIlib_recv_free_string.
     */
    Pointer NDIlib_recv_get_web_control(Pointer p_instance);
    
    // Capture methods
    int NDIlib_recv_capture_v2(Pointer p_instance, NDIlib_video_frame_v2_t p_video_data, NDIlib_audio_frame_v2_t p_audio_data, NDIlib_metadata_frame_t p_metadata, int timeout_in_ms);
    /**
     * Same as the v2 capture, but takes the v3 audio frame, whose layout adds a FourCC field.
     */
    int NDIlib_recv_capture_v3(Pointer p_instance, NDIlib_video_frame_v2_t p_video_data, NDIlib_audio_frame_v3_t p_audio_data, NDIlib_metadata_frame_t p_metadata, int timeout_in_ms);
    
    // Free methods
    void NDIlib_recv_free_string(Pointer p_instance, Pointer ptr);
    /**
     * Each free call takes the instance handle and the frame object that a capture filled, so the
     * native side can release the buffer p_data points to.
     */
    void NDIlib_recv_free_video_v2(Pointer p_instance, NDIlib_video_frame_v2_t p_video_data);
    void NDIlib_recv_free_audio_v2(Pointer p_instance, NDIlib_audio_frame_v2_t p_audio_data);
    void NDIlib_recv_free_audio_v3(Pointer p_instance, NDIlib_audio_frame_v3_t p_audio_data);
    void NDIlib_recv_free_metadata(Pointer p_instance, NDIlib_metadata_frame_t p_metadata);
    
    // Metadata
    void NDIlib_recv_add_connection_metadata(Pointer p_instance, NDIlib_metadata_frame_t p_metadata);
    
    // Destroy
    void NDIlib_recv_destroy(Pointer p_instance);
    int NDIlib_recv_get_no_connections(Pointer p_instance);

    // Performance
    void NDIlib_recv_get_performance(Pointer p_instance, NDIlib_recv_performance_t p_total, NDIlib_recv_performance_t p_dropped);
    /**
     * The queue struct uses int fields while the performance struct uses long, so the two are not
     * interchangeable.
     */
    void NDIlib_recv_get_queue(Pointer p_instance, NDIlib_recv_queue_t p_total);
    
    void NDIlib_destroy();


    // Sender
    Pointer NDIlib_send_create(NDIlib_send_create_t p_create_settings);
    void NDIlib_send_send_video_v2(Pointer p_instance, NDIlib_video_frame_v2_t p_video_data);
    void NDIlib_send_destroy(Pointer p_instance);

    // Framesync
    Pointer NDIlib_framesync_create(Pointer p_receiver);
    void NDIlib_framesync_destroy(Pointer p_instance);
    /**
     * The v2 variant on the next line takes the v3 audio frame instead; each free call must match
     * the frame type that was captured.
     */
    void NDIlib_framesync_capture_audio(Pointer p_instance, NDIlib_audio_frame_v2_t p_audio_data, int sample_rate, int no_channels, int no_samples);
    void NDIlib_framesync_capture_audio_v2(Pointer p_instance, NDIlib_audio_frame_v3_t p_audio_data, int sample_rate, int no_channels, int no_samples);
    void NDIlib_framesync_free_audio(Pointer p_instance, NDIlib_audio_frame_v2_t p_audio_data);
    void NDIlib_framesync_free_audio_v2(Pointer p_instance, NDIlib_audio_frame_v3_t p_audio_data);
    int NDIlib_framesync_audio_queue_depth(Pointer p_instance);
    void NDIlib_framesync_capture_video(Pointer p_instance, NDIlib_video_frame_v2_t p_video_data, int field_type);
    void NDIlib_framesync_free_video(Pointer p_instance, NDIlib_video_frame_v2_t p_video_data);

    // Routing
    Pointer NDIlib_routing_create(NDIlib_routing_create_t p_create_settings);
    void NDIlib_routing_destroy(Pointer p_instance);
    /**
     * The source struct goes by pointer, and JNA copies its two strings into native memory for the
     * call.
     */
    boolean NDIlib_routing_change(Pointer p_instance, NDIlib_source_t p_source);
    boolean NDIlib_routing_clear(Pointer p_instance);
    int NDIlib_routing_get_no_connections(Pointer p_instance, long timeout_in_ms);
    NDIlib_source_t NDIlib_routing_get_source_name(Pointer p_instance);
}
