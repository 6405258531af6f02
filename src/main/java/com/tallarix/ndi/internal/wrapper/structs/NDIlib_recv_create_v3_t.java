/*
 * Receiver settings passed to NDIlib_recv_create_v3; JNA inlines the nested source struct by value
 * rather than as a pointer.
 */
package com.tallarix.ndi.internal.wrapper.structs;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Inheriting the constant interfaces puts the color and bandwidth codes in scope.
 */
public class NDIlib_recv_create_v3_t extends Structure implements C_NDIlib_recv_color_format_e, C_NDIlib_recv_bandwidth_e {
    public NDIlib_source_t source_to_connect_to;
    public int color_format;
    public int bandwidth;
    public boolean allow_video_fields;
    public String p_ndi_name;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("source_to_connect_to", "color_format", "bandwidth", "allow_video_fields", "p_ndi_name");
    }
}
