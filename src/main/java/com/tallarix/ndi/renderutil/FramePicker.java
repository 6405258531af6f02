/*
 * Chooses the image to draw for a frame. Normally that is the NDI image's buffered frame and
 * aspect. When there is no frame, or the receiver is missing or has gone quiet for longer than
 * StaleChecker.DEFAULT_STALE_MS, it uses a fallback image taken from an ImageIcon instead.
 * getAltImageFrom reads such an icon from a component's "altImage" client property.
 */
package com.tallarix.ndi.renderutil;

import com.tallarix.ndi.INDIImage;
import com.tallarix.ndi.INDIReceiver;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public final class FramePicker {
    private FramePicker() {
    }

    public static final class FramePick {
        public final BufferedImage src;
        public final float aspect;

        public FramePick(BufferedImage src, float aspect) {
            this.src = src;
            this.aspect = aspect;
        }

        public boolean isEmpty() {
            return this.src == null;
        }
    }

    public static BufferedImage getAltImageFrom(JComponent c) {
        Object ai = c.getClientProperty("altImage");
        if (ai instanceof ImageIcon) {
            Image img = ((ImageIcon) ai).getImage();
            if (img instanceof BufferedImage) {
                return (BufferedImage) img;
            }
        }
        return null;
    }

    public static FramePick pickFrame(INDIImage ndiImage, INDIReceiver receiver, Object altImagePropertyOrNull) {
        final long tooLongMs = StaleChecker.DEFAULT_STALE_MS;

        BufferedImage src = (ndiImage != null) ? ndiImage.getBufferedImage() : null;
        float aspect = (ndiImage != null) ? ndiImage.getAspect() : 0;

        // decide staleness
        boolean stale;
        if (receiver == null) {
            stale = true;
        } else {
            long last = receiver.getLastReceiveTime();
            // The frame is stale once more than tooLongMs have passed since the last receive; with
            // the default of 5000 ms, a frame received 6000 ms ago counts as stale.
            stale = (System.currentTimeMillis() - last) > tooLongMs;
        }

        if (src == null || stale) {
            // The fallback replaces src only when it is an ImageIcon wrapping a BufferedImage.
            // Otherwise src is kept, so the pick may hold a stale frame or be empty.
            if (altImagePropertyOrNull instanceof ImageIcon) {
                Image im = ((ImageIcon) altImagePropertyOrNull).getImage();
                if (im instanceof BufferedImage) {
                    src = (BufferedImage) im;
                    // An aspect of 0 makes LayoutPlanner skip its aspect crop and use the whole
                    // fallback image.
                    aspect = 0;
                }
            }
        }

        return new FramePick(src, aspect);
    }
}
