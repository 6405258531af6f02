/*
 * Int codes naming progressive, interleaved and single-field frame formats.
 */
package com.tallarix.ndi.internal.wrapper.structs;

public interface C_NDIlib_frame_format_type_e {

    int NDIlib_frame_format_type_progressive = 1;

    int NDIlib_frame_format_type_interleaved = 0;

    int NDIlib_frame_format_type_field_0 = 2;

    int NDIlib_frame_format_type_field_1 = 3;
}
