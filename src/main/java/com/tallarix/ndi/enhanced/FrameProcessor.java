package com.tallarix.ndi.enhanced;

import com.tallarix.ndi.INDIImage;
import com.tallarix.ndi.enhanced.audio.AudioPacket;

/**
 * Callers run handle, then extract audio, then free, all on the same buffers, so the audio packet
 * is taken before the frame is released.
 */
public interface FrameProcessor {
    /** Handle the captured frame for its type; returns true if video was received. */
    boolean handleCapturedFrame(int frameType, CaptureBuffers bufs);

    /** Release/free any resources for the captured frame. */
    void freeCapturedFrame(int frameType, CaptureBuffers bufs);

    /**
     * If audio is present, return the packet ready for buffering;
     * otherwise return null.
     */
    AudioPacket extractAudioIfPresent(int frameType, CaptureBuffers bufs);

    /** Access the current image managed by frame handling. */
    INDIImage getImage();
}
