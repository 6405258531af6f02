/*
 * Performs one blocking capture from the current NDI receiver into newly allocated frame structs,
 * and reports whether that capture is still inside the native call. captureOnce reads the receiver
 * pointer from the SourceManager under its close lock. It then makes the native capture outside
 * the lock, and brackets it with a start time and an in-native flag that a watchdog polls to
 * detect a stuck call.
 */
package com.tallarix.ndi.enhanced.impl;

import com.tallarix.ndi.enhanced.CaptureBuffers;
import com.tallarix.ndi.enhanced.CaptureService;
import com.tallarix.ndi.enhanced.SourceManager;
import com.tallarix.ndi.internal.wrapper.NDIInterface;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_audio_frame_v3_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_metadata_frame_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;
import com.sun.jna.Pointer;

public class CaptureServiceImpl implements CaptureService {
    private final SourceManager sourceManager;
    private final NDIInterface ndi;

    // visibility for watchdog
    private volatile boolean inNative = false;
    /**
     * Stays 0 until the first capture starts; after that it holds the start time of the most
     * recent capture.
     */
    private volatile long captureEnter = 0L;

    public CaptureServiceImpl(SourceManager sourceManager, NDIInterface ndi) {
        this.sourceManager = sourceManager;
        this.ndi = ndi;
    }

    @Override
    public CaptureBuffers captureOnce(int timeoutMs) {
        CaptureBuffers bufs = allocateCaptureBuffers();
        Pointer recv;
        synchronized (sourceManager.getCloseSync()) {
            // When the receiver is missing or closing, no native call is made and the buffers come
            // back with recv left null.
            if (sourceManager.getReceiverPointer() == null
                    || sourceManager.isClosing()) {
                bufs.setRecv(null);
                return bufs;
            }
            recv = sourceManager.getReceiverPointer();
        }
        int frameType = 0;
        // The start time is written before the flag, so by the time inNative reads true the
        // timestamp already belongs to this capture.
        captureEnter = System.currentTimeMillis();
        inNative = true;
        try {
            frameType = ndi.NDIlib_recv_capture_v3(recv, 
                bufs.getVideoFrame(), 
                bufs.getAudioFrame(),
                bufs.getMetadataFrame(), 
                timeoutMs);
        } finally {
            // Cleared in finally, so an exception from the native call cannot leave the watchdog
            // seeing a capture that never ends.
            inNative = false;
        }
        bufs.setFrameType(frameType);
        bufs.setRecv(recv);
        return bufs;
    }

    
    private CaptureBuffers allocateCaptureBuffers() {
        NDIlib_video_frame_v2_t vf = new NDIlib_video_frame_v2_t();
        NDIlib_audio_frame_v3_t af = new NDIlib_audio_frame_v3_t();
        NDIlib_metadata_frame_t mf = new NDIlib_metadata_frame_t();
        return new CaptureBuffers(vf, af, mf);
    }

    public boolean isInNative() {
        return this.inNative;
    }

    public long getCaptureEnter() {
        return this.captureEnter;
    }
}
