/*
 * Mirrors the native v2 video frame shared by the capture, send and framesync calls; implementing
 * the FourCC constant interface makes its codes usable unqualified.
 */
package com.tallarix.ndi.internal.wrapper.structs;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA Structure for NDIlib_video_frame_v2_t
 */
public class NDIlib_video_frame_v2_t extends Structure implements C_NDIlib_FourCC_type_e {
    public int xres;
    public int yres;
    public int FourCC; // NDIlib_FourCC_type_e -> int
    public int frame_rate_N;
    public int frame_rate_D;
    public float picture_aspect_ratio;
    public int frame_format_type; // NDIlib_frame_format_type_e -> int
    public long timecode;
    public Pointer p_data;
    /**
     * The byte distance between rows of p_data; a 1920-pixel BGRA row at 4 bytes per pixel gives
     * 7680 when unpadded.
     */
    public int line_stride_in_bytes;
    public Pointer p_metadata;
    public long timestamp;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("xres", "yres", "FourCC", "frame_rate_N", "frame_rate_D", "picture_aspect_ratio", "frame_format_type", "timecode", "p_data", "line_stride_in_bytes", "p_metadata", "timestamp");
    }
}
