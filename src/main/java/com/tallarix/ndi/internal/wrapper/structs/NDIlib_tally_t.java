/*
 * Two flags passed by pointer to NDIlib_recv_set_tally, each stored by JNA as a native int.
 */
package com.tallarix.ndi.internal.wrapper.structs;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class NDIlib_tally_t extends Structure {
    public boolean on_program;
    public boolean on_preview;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("on_program", "on_preview");
    }
}
