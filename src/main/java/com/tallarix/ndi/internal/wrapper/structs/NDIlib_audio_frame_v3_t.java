package com.tallarix.ndi.internal.wrapper.structs;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA Structure for NDIlib_audio_frame_v3_t
 */
public class NDIlib_audio_frame_v3_t extends Structure {
    /**
     * Same as v2 but with FourCC inserted after timecode, which moves every later field's offset.
     */
    public int sample_rate;                  // Sample rate (e.g., 48000)
    public int no_channels;                  // Number of channels
    /**
     * For example, 1600 samples at 48000 Hz is 1/30 s of audio.
     */
    public int no_samples;                   // Number of samples per channel
    /**
     * One second is 10,000,000 units.
     */
    public long timecode;                    // Timecode (100ns units)
    public int FourCC;                       // FourCC of the data block (NDIlib_FourCC_audio_type_e)
    public Pointer p_data;                   // Pointer to data block
    public int channel_stride_in_bytes;    // Stride in bytes
    public Pointer p_metadata;               // Metadata XML string
    public long timestamp;                   // Timestamp (100ns units)

    @Override
    protected List getFieldOrder() {
        return Arrays.asList(
                "sample_rate",
                "no_channels",
                "no_samples",
                "timecode",
                "FourCC",
                "p_data",
                "channel_stride_in_bytes",
                "p_metadata",
                "timestamp"
        );
    }
}
