/*
 * Per-kind frame counts written by NDIlib_recv_get_queue; unlike the performance struct, its
 * fields are 32-bit ints.
 */
package com.tallarix.ndi.internal.wrapper.structs;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class NDIlib_recv_queue_t extends Structure {
    public int m_video_frames;
    public int m_audio_frames;
    public int m_metadata_frames;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("m_video_frames", "m_audio_frames", "m_metadata_frames");
    }
}
