package com.tallarix.ndi.enhanced.image;

import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;

import java.awt.image.BufferedImage;

/**
 * Caller only uses this API:
 * <ul>
 *   <li>{@link #updateImage(NDIlib_video_frame_v2_t)} - publish the latest frame</li>
 *   <li>{@link #getFrontImage()}, {@link #getWidth()}, {@link #getHeight()} - read state</li>
 * </ul>
 * <p>Concurrency: internally uses a front/back buffer pair so readers (EDT) never see
 * partially-written pixels. Writer (NDI thread) copies into the back buffer,
 * then atomically publishes it.
 */
public interface ImageBufferManager {

    /**
     * Frames that fail validation leave the previous frame and its metadata in place.
     */
    void updateImage(NDIlib_video_frame_v2_t video_frame);

    /** @return front-published BufferedImage to draw (EDT-friendly). */
    BufferedImage getFrontImage();

    int getWidth();
    int getHeight();

    /**
     * Timecode and picture aspect ratio as reported by the frame most recently accepted by
     * updateImage.
     */
    long getTimecode();
    float getAspect();

}
