/*
 * Finder settings for NDIlib_find_create_v2; JNA maps the boolean to a native int and each String
 * to a char pointer.
 */
package com.tallarix.ndi.internal.wrapper.structs;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class NDIlib_find_create_t extends Structure {
    public boolean show_local_sources;
    public String p_groups;
    public String p_extra_ips;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("show_local_sources", "p_groups", "p_extra_ips");
    }
}
