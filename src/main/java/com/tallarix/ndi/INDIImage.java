package com.tallarix.ndi;

import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

public interface INDIImage {

    /**
     * Timecode of the most recent frame passed to updateImage.
     */
    long getTimecode();

    int getWidth();

    int getHeight();

    float getAspect();

    BufferedImage getBufferedImage();

    // Updates this image using the passed video frame
    void updateImage(NDIlib_video_frame_v2_t videoFrame);

    /**
     * Optional, NDI-source-specific caching hooks.
     * <p>
     * Default behavior is "no cache", so callers can always fall back to
     * {@link #getBufferedImage()} / CPU compositing.
     */
    default boolean isImageCacheSupported() {
        return false;
    }

    /**
     * Returns null by default, so callers must check isImageCacheSupported or handle null and draw
     * from getBufferedImage instead.
     */
    default VolatileImage acquireScaled(
            GraphicsConfiguration gc,
            int dw,
            int dh,
            boolean bilinear) {
        return null;
    }
}
