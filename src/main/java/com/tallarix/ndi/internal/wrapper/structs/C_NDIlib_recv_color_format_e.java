package com.tallarix.ndi.internal.wrapper.structs;

public interface C_NDIlib_recv_color_format_e {
    // No alpha channel: BGRX, Alpha channel: BGRA.
    int NDIlib_recv_color_format_BGRX_BGRA = 0;

    // No alpha channel: UYVY, Alpha channel: BGRA.
    int NDIlib_recv_color_format_UYVY_BGRA = 1;

    /**
     * No alpha channel: RGBX, Alpha channel: RGBA.
     */
    int NDIlib_recv_color_format_RGBX_RGBA = 2;

    // No alpha channel: UYVY, Alpha channel: RGBA.
    int NDIlib_recv_color_format_UYVY_RGBA = 3;

    /**
     * Lets the SDK pick the format, so check FourCC on every received frame.
     */
    int NDIlib_recv_color_format_fastest = 100;
}
