package com.tallarix.ndi.renderutil;

import com.tallarix.ndi.INDIImage;

import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.image.VolatileImage;

/**
 * Utility to decide between using a VolatileImage cache or a direct draw,
 * and to detect significant downscaling.
 */
public final class CacheDecider {

	private CacheDecider() {
		super();
	}

    /**
     * Immutable snapshot of the inputs to the cache decision. Builder fields left unset stay null,
     * 0 or false.
     */
    public static final class CacheRequest {
        public final INDIImage ndiImage;
        public final GraphicsConfiguration gc;
        public final Rectangle window;
        public final int dw;
        public final int dh;
        public final boolean highQuality;
        public final int srcW;
        public final int srcH;
        private CacheRequest(Builder builder) {
            this.ndiImage = builder.ndiImage;
            this.gc = builder.gc;
            this.window = builder.window;
            this.dw = builder.dw;
            this.dh = builder.dh;
            this.highQuality = builder.highQuality;
            this.srcW = builder.srcW;
            this.srcH = builder.srcH;
        }
        public static class Builder {
            private INDIImage ndiImage;
            private GraphicsConfiguration gc;
            private Rectangle window;
            private int dw;
            private int dh;
            private boolean highQuality;
            private int srcW;
            private int srcH;
            public Builder ndiImage(INDIImage ndiImage) { this.ndiImage = ndiImage; return this; }
            public Builder gc(GraphicsConfiguration gc) { this.gc = gc; return this; }
            public Builder window(Rectangle window) { this.window = window; return this; }
            public Builder dw(int dw) { this.dw = dw; return this; }
            public Builder dh(int dh) { this.dh = dh; return this; }
            public Builder highQuality(boolean highQuality) { this.highQuality = highQuality; return this; }
            public Builder srcW(int srcW) { this.srcW = srcW; return this; }
            public Builder srcH(int srcH) { this.srcH = srcH; return this; }
            public CacheRequest build() {
                return new CacheRequest(this);
            }
        }
    }

    /**
     * Returns true if the total downscale factor (either axis) is below the provided threshold ratio.
     */
	public static boolean significantDownscale(int srcW, int srcH, int dw, int dh, double threshold) {
        // Ratios of drawn size to source size. For example, 1920 to 600 gives 0.3125, which is
        // below 0.35. A zero source size yields Infinity or NaN, both of which compare as not
        // below the threshold.
        double sxScale = dw / (double) srcW;
        double syScale = dh / (double) srcH;
        // The smaller axis decides, so shrinking either dimension is enough.
        double shrink = Math.min(sxScale, syScale);
        if (shrink < threshold) {
            return true; // treat as aggressive downscale
        }
        return false;
    }

	/**
	 * Tries to acquire a shared cached image (full-frame only). Returns null if cache path not used.
	 * Caller should fall back to direct scaled draw when result is null.
	 */
	public static VolatileImage tryAcquireShared(CacheRequest req) {
        if (req.ndiImage == null) return null;
        if (!req.ndiImage.isImageCacheSupported()) return null;
        // The cache holds the full frame scaled, so any crop window has to take the direct path.
        if (req.window != null) return null; // cropping -> direct path
        // Can still return null; the caller then draws directly.
        return req.ndiImage.acquireScaled(req.gc, req.dw, req.dh, req.highQuality);
    }
}
