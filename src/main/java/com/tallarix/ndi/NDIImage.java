/*
 * Holds the latest video frame as an int pixel array and lazily turns it into a BufferedImage.
 * updateImage copies the frame under the object lock and marks the image stale. getBufferedImage
 * then copies the pixels into a reused ARGB image, reallocating only when the size changes.
 */
package com.tallarix.ndi;

import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class NDIImage implements INDIImage {

    // Fields
    private boolean biStale = true;
    private int imageWidth;               // Image width in pixels
    private int imageHeight;              // Image height in pixels
    private int[] imageData;              // Array containing image samples, 1 int per sample
    private long timecode;                // Timecode of the last received frame
    private float aspect;
    private BufferedImage bi;

    @Override
    public long getTimecode() {
        return timecode;
    }

    @Override
    public int getWidth() {
        return imageWidth;
    }

    @Override
    public int getHeight() {
        return imageHeight;
    }

    @Override
    public float getAspect() {
        return aspect;
    }

    /**
     * Returns the live field rather than a copy; each update replaces it with a new array.
     */
    public int[] getImageData() {
        return imageData;
    }

    @Override
    public BufferedImage getBufferedImage() {
        int width;
        int height;
        int[] data;
        boolean rebuildImage = false;
        width  = imageWidth;
        height = imageHeight;
        data   = imageData;
        // The stale flag is read outside the lock; when it is set, size and data are read again
        // inside the lock, so all three come from one frame.
        if (biStale) {
            synchronized(this) {
                biStale = false;
                width  = imageWidth;
                height = imageHeight;
                data   = imageData;
                rebuildImage = true;
            }
        }
        // Before the first frame the size is 0, so null is returned.
        if (width == 0 || height == 0) {
            return null;
        }
        BufferedImage bi = this.bi;
        if (rebuildImage || bi == null) {
            // Reallocate the image only when its size changed
            if (bi == null
                    || bi.getWidth() != width
                    || bi.getHeight() != height) {
                bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            }
            WritableRaster raster = bi.getRaster();
            // Each int is written as one ARGB pixel; 1920x1080 takes 2,073,600 ints.
            raster.setDataElements(0, 0, width, height, data);
            this.bi = bi;
        }
        return bi;
    }

    @Override
    public void updateImage(NDIlib_video_frame_v2_t videoFrame) {
        synchronized (this) {
            biStale = true;
            imageWidth = videoFrame.xres;
            imageHeight = videoFrame.yres;
            // Copies xres*yres ints from native memory, e.g. 1280*720 = 921,600.
            imageData = videoFrame.p_data.getIntArray(0, imageWidth * imageHeight);
            aspect = videoFrame.picture_aspect_ratio;
            timecode = videoFrame.timecode;
        }
    }

}
