package com.tallarix.ndi.renderutil;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns one VolatileImage that is reused across frames and recreated when the size or configuration
 * changes. Call dispose to release it.
 */
public final class VolatileSurface {
    private final Component component;
    private final int transparency;
    private VolatileImage volatileImage;
    private int volatileImageWidth, volatileImageHeight;

    private static final Logger log = LoggerFactory.getLogger(VolatileSurface.class);

    public VolatileSurface(Component component) {
        this(component, Transparency.OPAQUE);
    }

    public VolatileSurface(Component component, int transparency) {
        this.component = component;
        this.transparency = transparency;
    }

    /** Dispose backing VI. Safe to call multiple times. */
    public void dispose() {
        if (volatileImage != null) {
            try {
                volatileImage.flush();
            } catch (Exception exception) {
                log.warn("Error disposing VolatileImage", exception);
            }
            volatileImage = null;
            volatileImageHeight = volatileImageWidth = 0;
        }
    }

    /** Access the current VI (may be null). */
    public VolatileImage getImage() {
        return volatileImage;
    }

    /**
     * Ensures a compatible VolatileImage of size (w,h). Uses the component's
     * GraphicsConfiguration so
     * it matches the current screen/ICC and display.
     */
    private void ensureCapacity(int width, int height) {
        // Clamped so creation never receives a zero or negative size.
        if (width <= 0)
            width = 1;
        if (height <= 0)
            height = 1;

        // Reuse needs an exact size match, so a component resized every frame reallocates every
        // frame.
        if (volatileImage != null && volatileImageWidth == width && volatileImageHeight == height) {
            return;
        }

        // Size changed or no image — recreate.
        dispose();
        // May be null; the component then creates the image itself, which can also yield null.
        GraphicsConfiguration gc = component.getGraphicsConfiguration();
        VolatileImage newVi;
        if (gc != null) {
            // Recommended path: GC-specific compatible VI (matches screen/ICC).
            newVi = gc.createCompatibleVolatileImage(width, height, transparency);
        } else {
            // Fallback: component may provide its own VI.
            newVi = component.createVolatileImage(width, height);
        }

        if (newVi != null) {
            // Hint: allow hardware acceleration where available.
            newVi.setAccelerationPriority(1.0f);
        }
        volatileImage = newVi;

        // Recorded even when creation gave null; the null check in the guard makes the next call
        // retry.
        volatileImageWidth = width;
        volatileImageHeight = height;
    }

    /**
     * Render src[srcRect] scaled into our internal VI sized to dstDim, composite
     * Src.
     * Validates and recreates the VI as needed.
     */
    public void renderScaled(BufferedImage src, Rectangle srcRect, Dimension dstDim, boolean highQuality) {
        // With no image available, nothing is drawn.
        ensureCapacity(dstDim.width, dstDim.height);
        if (volatileImage == null)
            return;

        // Contents can be lost at any time, for example on a display change. Validate before each
        // draw and repeat until a draw survives; a restored image is simply redrawn in full.
        do {
            int value = volatileImage.validate(component.getGraphicsConfiguration());
            if (value == VolatileImage.IMAGE_INCOMPATIBLE) {
                // Same size would be kept by ensureCapacity, so drop the old VI first.
                dispose();
                ensureCapacity(dstDim.width, dstDim.height);
                if (volatileImage == null)
                    return;
            }
            Graphics2D g = volatileImage.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        highQuality ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                                : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.setComposite(AlphaComposite.Src); // We always fill to dstDim, so we can Src safely
                g.drawImage(src,
                        0, 0, dstDim.width, dstDim.height,
                        srcRect.x, srcRect.y, srcRect.x + srcRect.width, srcRect.y + srcRect.height,
                        null);
            } finally {
                g.dispose();
            }
        } while (volatileImage.contentsLost()); // re-draw if needed
    }
}
