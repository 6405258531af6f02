/*
 * Sender settings for NDIlib_send_create; the two booleans become native ints, so the struct holds
 * two pointers followed by two ints.
 */
package com.tallarix.ndi.internal.wrapper.structs;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class NDIlib_send_create_t extends Structure {
    public String p_ndi_name;
    public String p_groups;
    public boolean clock_video;
    public boolean clock_audio;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("p_ndi_name", "p_groups", "clock_video", "clock_audio");
    }
}
