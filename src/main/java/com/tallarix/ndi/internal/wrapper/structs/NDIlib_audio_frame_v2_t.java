/*
 * Mirrors the native v2 audio frame so that JNA lays its fields out in getFieldOrder order.
 */
package com.tallarix.ndi.internal.wrapper.structs;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA Structure for NDIlib_audio_frame_v2_t
 */
public class NDIlib_audio_frame_v2_t extends Structure {
    public int sample_rate;
    public int no_channels;
    public int no_samples;
    public long timecode;
    public Pointer p_data;
    public int channel_stride_in_bytes;
    public Pointer p_metadata;
    public long timestamp;

    /**
     * The list must name every public field in native declaration order; a wrong order shifts
     * every later offset.
     */
    @Override
    protected List getFieldOrder() {
        return Arrays.asList("sample_rate", "no_channels", "no_samples", "timecode", "p_data", "channel_stride_in_bytes", "p_metadata", "timestamp");
    }
}
