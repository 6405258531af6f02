/*
 * Frame counters filled by NDIlib_recv_get_performance, one instance for totals and one for drops;
 * long fields map to 64-bit native integers.
 */
package com.tallarix.ndi.internal.wrapper.structs;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class NDIlib_recv_performance_t extends Structure {
    public long m_video_frames;
    public long m_audio_frames;
    public long m_metadata_frames;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("m_video_frames", "m_audio_frames", "m_metadata_frames");
    }
}
