/*
 * Owns one native receiver handle at a time. setSource destroys any previous handle, builds
 * creation settings from the source and the quality flag, and creates a new one;
 * closeCurrentSource detaches and destroys it. A shared lock object guards handle swaps, and the
 * tally and web-control calls hold that lock so the handle stays valid while they use it. Callers
 * reach the handle and the lock through getters.
 */
package com.tallarix.ndi.enhanced;

import com.tallarix.ndi.NDISource;
import com.tallarix.ndi.TallyState;
import com.tallarix.ndi.internal.wrapper.NDIFactory;
import com.tallarix.ndi.internal.wrapper.NDIInterface;
import com.tallarix.ndi.internal.wrapper.structs.C_NDIlib_recv_bandwidth_e;
import com.tallarix.ndi.internal.wrapper.structs.C_NDIlib_recv_color_format_e;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_recv_create_v3_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_tally_t;
import com.sun.jna.Pointer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceManager {
    private static final Logger log = LoggerFactory.getLogger(SourceManager.class);

    private final NDIInterface ndi;
    private volatile Pointer pNDI_recv;
    private NDISource currentSource;
    /**
     * Read only when a receiver is created, so changing it affects the next setSource, not the
     * open receiver.
     */
    private boolean highQuality = false;

    private final Object closeSync = new Object();
    /**
     * Set while a handle is being closed and cleared after a new one is created; exposed through
     * isClosing.
     */
    private volatile boolean closing = false;

    public SourceManager() {
        this.ndi = NDIFactory.getNDI();
    }

    public void setSource(NDISource source) throws IOException {
        if (pNDI_recv != null) {
            closeCurrentSource();
        }

        // Recorded even when null, so a null source leaves no receiver and getSource then returns
        // null.
        currentSource = source;
        if (source == null)
            return;

        NDIlib_recv_create_v3_t recvCreate = new NDIlib_recv_create_v3_t();
        recvCreate.source_to_connect_to = source.toNative();
        recvCreate.color_format = C_NDIlib_recv_color_format_e.NDIlib_recv_color_format_BGRX_BGRA;
        recvCreate.bandwidth = this.isHighQuality()
                ? C_NDIlib_recv_bandwidth_e.NDIlib_recv_bandwidth_highest
                : C_NDIlib_recv_bandwidth_e.NDIlib_recv_bandwidth_lowest;
        recvCreate.allow_video_fields = false;
        pNDI_recv = ndi.NDIlib_recv_create_v3(recvCreate);

        // A zero pointer means creation failed; closeCurrentSource runs on it before the exception
        // is thrown.
        if (Pointer.nativeValue(pNDI_recv) == 0) {
            closeCurrentSource();
            throw new IOException("UNABLE TO CREATE RX FOR " + source.getName() + ": " + source.getUrl());
        }
        log.info("CREATED ENHANCED RX FOR {}: {}", source.getName(), source.getUrl());
        synchronized (closeSync) {
            closing = false;
        }
    }

    public void closeCurrentSource() {
        Pointer recvLocal = null;
        synchronized (closeSync) {
            if (pNDI_recv == null)
                return;
            // The field is swapped to null under the lock, so concurrent callers see no receiver,
            // and the detached handle is destroyed outside the lock. A second call finds null and
            // returns early, so this method destroys each handle once.
            closing = true;
            recvLocal = pNDI_recv;
            pNDI_recv = null;
        }
        if (recvLocal != null) {
            ndi.NDIlib_recv_destroy(recvLocal);
        }
    }

    public NDISource getSource() {
        return currentSource;
    }

    public void setSourceTally(TallyState state) {
        // Under the close lock, so the receiver cannot be swapped out and destroyed meanwhile.
        synchronized (closeSync) {
            if (pNDI_recv == null)
                return;

            NDIlib_tally_t tally = new NDIlib_tally_t();
            tally.on_program = (state == TallyState.Both || state == TallyState.Program);
            tally.on_preview = (state == TallyState.Both || state == TallyState.Preview);
            ndi.NDIlib_recv_set_tally(pNDI_recv, tally);
        }
    }

    public String getConfigURL() {
        // Under the close lock, so the string is freed through the receiver that gave it.
        synchronized (closeSync) {
            if (pNDI_recv == null)
                return null;
            Pointer ptr = ndi.NDIlib_recv_get_web_control(pNDI_recv);
            if (Pointer.nativeValue(ptr) == 0)
                return null;
            try {
                // The string is copied out before the finally block frees it through the same
                // receiver that returned it.
                return ptr.getString(0, "UTF-8");
            } finally {
                ndi.NDIlib_recv_free_string(pNDI_recv, ptr);
            }
        }
    }

    public Pointer getReceiverPointer() {
        return pNDI_recv;
    }

    public boolean isHighQuality() {
        return highQuality;
    }

    public void setHighQuality(boolean value) {
        this.highQuality = value;
    }

    /**
     * Exposed so callers can synchronize on the same lock that guards handle swaps.
     */
    public Object getCloseSync() {
        return closeSync;
    }

    public boolean isClosing() {
        return closing;
    }
}
