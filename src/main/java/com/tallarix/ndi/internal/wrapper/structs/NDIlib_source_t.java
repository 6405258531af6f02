/*
 * A name and URL string pair, used both as a finder result and as input to routing and receiver
 * creation.
 */
package com.tallarix.ndi.internal.wrapper.structs;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA Structure for NDIlib_source_t
 */
public class NDIlib_source_t extends Structure {
    public String p_ndi_name;
    public String p_url_address;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("p_ndi_name", "p_url_address");
    }
}
