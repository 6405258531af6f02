package com.tallarix.ndi.enhanced;

/**
 * A timeout of 0 is used for non-blocking polls; callers always read getFrameType() on the result.
 */
public interface CaptureService {
    /** Capture a single frame and return the buffers. */
    CaptureBuffers captureOnce(int timeoutMs);
}
