/*
 * Metadata frame whose text is kept as a raw Pointer rather than a String, so reading the struct
 * back leaves the native buffer untouched.
 */
package com.tallarix.ndi.internal.wrapper.structs;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class NDIlib_metadata_frame_t extends Structure {
    public int length;
    public long timecode;
    public Pointer p_data;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("length", "timecode", "p_data");
    }
}
