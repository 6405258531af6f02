package com.tallarix.ndi.internal.wrapper.structs;

/**
 * NDIlib_video_frame_v2_t implements this, so these names work unqualified there. Compare them
 * with its FourCC field.
 */
public interface C_NDIlib_FourCC_type_e {
    // YUV types
    int NDIlib_FourCC_type_UYVY = 1498831189; // 'UYVY' -> 0x59565955
    int NDIlib_FourCC_type_YV12 = 842094169; // 'YV12' -> 0x32315659
    int NDIlib_FourCC_type_NV12 = 842094158; // 'NV12' -> 0x3231564E
    int NDIlib_FourCC_type_I420 = 808596553; // 'I420' -> 0x30323449

    // RGB types
    int NDIlib_FourCC_type_BGRA = 1095911234; // 'BGRA' -> 0x41524742
    /**
     * The X variants carry a fourth byte per pixel that is not alpha.
     */
    int NDIlib_FourCC_type_BGRX = 1481787202; // 'BGRX' -> 0x58524742
    int NDIlib_FourCC_type_RGBA = 1094862674; // 'RGBA' -> 0x41424752
    int NDIlib_FourCC_type_RGBX = 1480738642; // 'RGBX' -> 0x58424752

    // With alpha channel
    int NDIlib_FourCC_type_UYVA = 1096178005; // 'UYVA' -> 0x41565955
}
