package com.tallarix.ndi.enhanced.image;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

/**
 * Caller only uses this API:
 * <ul>
 *   <li>{@link #acquireScaled(GraphicsConfiguration, int, int, boolean, BufferedImage, long)}</li>
 *   <li>({@link #clearCache()}) and ({@link #sweepStale(long)})</li>
 * </ul>
 * <p>Concurrency: entry-level mutable state is guarded by synchronized.
 */
public interface ScaleCache {

    /**
     * Returns a scaled copy of src at dw by dh. generation decides whether a cached rendering is
     * reused.
     */
    VolatileImage acquireScaled(GraphicsConfiguration gc, int dw, int dh,
            boolean hq, BufferedImage src, long generation);


    void clearCache();


    /**
     * nowNs must come from System.nanoTime, the clock used for access times.
     */
    void sweepStale(long nowNs);

}
