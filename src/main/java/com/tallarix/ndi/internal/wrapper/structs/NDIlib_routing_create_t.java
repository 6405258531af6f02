/*
 * Settings for NDIlib_routing_create: a name and a groups string, each mapped by JNA to a native
 * char pointer.
 */
package com.tallarix.ndi.internal.wrapper.structs;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class NDIlib_routing_create_t extends Structure implements C_NDIlib_recv_color_format_e, C_NDIlib_recv_bandwidth_e {
    public String p_ndi_name;
    public String p_groups;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("p_ndi_name", "p_groups");
    }
}
