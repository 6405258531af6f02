/*
 * Holds the results of one capture. The three native frame structs are fixed at construction. The
 * frame type and receiver pointer are mutable and set per capture, so later handling and freeing
 * can tell which struct is filled and from which receiver.
 */
package com.tallarix.ndi.enhanced;

import com.tallarix.ndi.internal.wrapper.structs.C_NDIlib_frame_type_e;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_audio_frame_v3_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_metadata_frame_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;
import com.sun.jna.Pointer;

public class CaptureBuffers {
    private final NDIlib_video_frame_v2_t vf;
    private final NDIlib_audio_frame_v3_t af;
    private final NDIlib_metadata_frame_t mf;
    private int frameType;
    private Pointer recv;

    public CaptureBuffers(NDIlib_video_frame_v2_t vf, NDIlib_audio_frame_v3_t af, NDIlib_metadata_frame_t mf) {
        this.vf = vf;
        this.af = af;
        this.mf = mf;
        // Starts as the none type, so buffers read before any capture report no frame. The
        // receiver's drain loop treats that type as nothing received.
        this.frameType = C_NDIlib_frame_type_e.NDIlib_frame_type_none;
    }

    public NDIlib_video_frame_v2_t getVideoFrame() {
        return vf;
    }

    public NDIlib_audio_frame_v3_t getAudioFrame() {
        return af;
    }

    public NDIlib_metadata_frame_t getMetadataFrame() {
        return mf;
    }

    public int getFrameType() {
        return frameType;
    }

    public Pointer getRecv() {
        return recv;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    public void setRecv(Pointer recv) {
        this.recv = recv;
    }

}
