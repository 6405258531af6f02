package com.tallarix.ndi.internal.wrapper.structs;

/**
 * This is the type of a received NDI frame.
 */
public interface C_NDIlib_frame_type_e {

    /**
     * The capture timed out with no frame, so no struct needs freeing.
     */
    int NDIlib_frame_type_none = 0;

    // A video frame.
    int NDIlib_frame_type_video = 1;

    // An audio frame.
    int NDIlib_frame_type_audio = 2;

    // Metadata.
    int NDIlib_frame_type_metadata = 3;

    int NDIlib_frame_type_error = 4;

    // There is a status change on the receiver (e.g. new web interface).
    int NDIlib_frame_type_status_change = 100;

    int NDIlib_frame_type_source_change = 101;

    /**
     * Equal to Integer.MAX_VALUE; it holds the native enum at 32 bits and is never a real frame
     * type.
     */
    int NDIlib_frame_type_max = 0x7FFFFFFF;
}
