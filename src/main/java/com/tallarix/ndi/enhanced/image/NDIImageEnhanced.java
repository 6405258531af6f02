package com.tallarix.ndi.enhanced.image;

import com.tallarix.ndi.INDIImage;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

/**
 * Thread-safe implementation of {@link INDIImage} using double-buffering and a scaled image cache.
 * 
 * <p>The two {@code BufferedImage} buffers prevent read-while-write
 * tearing using volatile references and ensures safe multi-threaded access.</p>
 * 
 * <p>Threading Model:</p>
 * <ul>
 *   <li>Writer thread (NDI stream): Calls updateImage()</li>
 *   <li>Reader threads (UI, rendering): Call getBufferedImage(), getWidth(), etc.</li>
 *   <li>Double-buffering prevents reader/writer collisions</li>
 *   <li>volatile fields ensure proper memory visibility</li>
 *   <li>Does not use synchronized blocks for getters to prevent deadlocks on EDT</li>
 * </ul>
 * 
 * @see INDIImage
 * @see ImageBufferManager
 * @see ScaleCache
 */
public class NDIImageEnhanced implements INDIImage {
    
    /**
     * Both are fixed at construction. All pixel storage and scaling state lives in these two
     * objects.
     */
    private final ImageBufferManager bufferManager;
    /**
     * The generation counter below starts at 0. ScaleCacheImpl compares it with the generation its
     * front image was drawn at.
     */
    private final ScaleCache scaleCache;
    
    /**
     * Monotonically increasing generation counter. Incremented on every frame write so each call can be
     * associated with the correct source frame generation
     */
    private volatile long generation = 0L;
    
    /**
     * Instantiates a new NDIImageEnhanced with default buffer and scale cache implementations.
     */
    public NDIImageEnhanced() {
        // Default pair: ImageBufferManagerImpl for frame storage and ScaleCacheImpl for scaled
        // images.
        this.bufferManager = new ImageBufferManagerImpl();
        this.scaleCache = new ScaleCacheImpl();
    }
    
    /**
     * Instantiates a new NDIImageEnhanced with custom buffer and scale cache implementations. It is expected
     * the consumer will manage buffer and cache into a consistent state.
     * 
     * @param bufferManager Image buffer manager for double-buffered storage
     * @param scaleCache Scale cache for optimized rendering
     */
    public NDIImageEnhanced(ImageBufferManager bufferManager, ScaleCache scaleCache) {
        // Arguments are not checked. A null argument fails on first use.
        this.bufferManager = bufferManager;
        this.scaleCache = scaleCache;
    }
    
    /**
     * Gets the timecode of the latest frame as reported by the buffer manager.
     * 
     * <p>This getter does not use synchronized blocks to prevent potential deadlocks.</p>
     * 
     * @return Timecode of the latest frame
     */
    @Override
    public long getTimecode() {
    	return bufferManager.getTimecode();
    	
    }
    
    /**
     * Gets the width of the current image in pixels.
     * 
     * <p>This getter does not use synchronized blocks to prevent potential deadlocks.</p>
     * 
     * @return Image width in pixels, or 0 if no frame has been received
     */
    @Override
    public int getWidth() {
    	return bufferManager.getWidth();
    	
    }
    
    /**
     * Gets the height of the current image in pixels.
     * 
     * <p>This getter does not use synchronized blocks to prevent potential deadlocks.</p>
     * 
     * @return Image height in pixels, or 0 if no frame has been received
     */
    @Override
    public int getHeight() {
    	return bufferManager.getHeight();
    	
    }
    
    /**
     * Gets the aspect ratio of the current image.
     * 
     * <p>This getter does not use synchronized blocks to prevent potential deadlocks.</p>
     * 
     * @return Aspect ratio as reported by the buffer manager
     */
    @Override
    public float getAspect() {
        return bufferManager.getAspect();
    }
    
    /**
     * Gets a readable view of the front-most image and buffer.
     * 
     * <p>This getter does not use synchronized blocks to prevent potential deadlocks.
     * The returned BufferedImage is volatile and can be read safely from any thread.</p>
     * 
     * @return The current front buffer image, or null if no frame has been received
     */
    @Override
    public BufferedImage getBufferedImage() {
        return bufferManager.getFrontImage();
    }
    
    /**
     * Gets a cached VolatileImage of the source frame scaled to the target size.
     * May scale with optional high quality interpolation.
     * 
     * <p>This method uses a best-effort strategy but cannot guarantee concurrency.
     * The cache is thread-safe using ConcurrentHashMap with proper synchronization:</p>
     * <ul>
     *   <li>putIfAbsent() handles concurrent entry creation</li>
     *   <li>synchronized(entry) prevents concurrent access to the same entry</li>
     *   <li>Individual entry state is protected from race conditions</li>
     *   <li>Multiple threads can safely access different entries simultaneously</li>
     * </ul>
     * 
     * <p>Concurrency Guarantees:</p>
     * <ul>
     *   <li><b>Thread-Safe:</b> Multiple threads can safely access the same cache</li>
     *   <li><b>Entry-Level:</b> Each cache entry is individually synchronized</li>
     *   <li><b>No Corruption:</b> Cache state remains consistent under concurrent access</li>
     * </ul>
     * 
     * <p>Threading Model:</p>
     * <ul>
     *   <li>Multiple threads can call acquireScaled() simultaneously</li>
     *   <li>Cache prevents duplicate work for the same scaling parameters</li>
     *   <li>VolatileImage provides hardware-accelerated rendering support</li>
     *   <li>Double-buffered approach ensures consistent image data</li>
     * </ul>
     * 
     * @param gc The {@code GraphicsConfiguration} (usually {@code GraphicsConfiguration.getDefaultConfiguration()})
     * @param dw The desired width of the image
     * @param dh The desired height of the image
     * @param hq Flag if scaling should be performed with HighQuality (Bilinear) interpolation
     * @return A {@code VolatileImage} representing the scaled source frame, or null if invalid
     */
    @Override
    public VolatileImage acquireScaled(GraphicsConfiguration gc, int dw, int dh, boolean hq) {
        // The generation is read before the front image, which is published before the generation
        // is counted up, so an image is never tagged with a newer generation than its own.
        long gen = generation;
        // A null front means no frame has been accepted yet, so no cache entry is created.
        BufferedImage src = bufferManager.getFrontImage();
        if (src == null) return null;
        // The cache re-renders only when this generation differs from the one its front image was
        // drawn at.
        return scaleCache.acquireScaled(gc, dw, dh, hq, src, gen);
    }
    
    /**
     * Stores new image data through the buffer manager. No actual pixel conversion here.
     * 
     * <p>The internal {@link ImageBufferManager} will convert the frame's pixel data
     * and store it in its back buffer, which will be published as the new front
     * buffer atomically.</p>
     * 
     * <p>Thread Safety: This method uses synchronized to prevent concurrent writes
     * from multiple threads. Only one thread can update the image at a time. ScaledCache
     *  implementation handles synchronization on its own.</p>
     * 
     * <p>This is typically called from the NDI stream's video thread when a new frame is received.</p>
     * 
     * @param video_frame The NDI video frame containing raw pixel data
     */
    @Override
    public synchronized void updateImage(NDIlib_video_frame_v2_t video_frame) {
    	// Store/convert the new frame via the ImageBufferManager
    	bufferManager.updateImage(video_frame);
    	
        // maintain counter when a new frame is arrives
        generation++;
        
        // generation was bumped after every call, including frames the manager dropped, so those
        // calls also force scaled images to redraw. synchronized keeps the ++ on the volatile from
        // losing counts. Sweeping here evicts idle entries even when nobody calls acquireScaled,
        // but it does real work at most once per sweep interval.
        scaleCache.sweepStale(System.nanoTime());
    }
    
    /**
     * Returns whether the NDIImageEnhanced implementation supports or actively uses internal caching.
     * 
     * <p>This implementation uses double buffering and a scaled image cache.</p>
     * 
     * 
     * @return true if this implementation benefits from a short-circuit repaint mechanism for rendering
     *         optimal paintImage implementation.
     */
    @Override
    public boolean isImageCacheSupported() {
        // Always true for this implementation.
        return true;
    }
    
    /**
     * Clears the scaled image cache.
     * 
     * <p><b>Caution:</b> Though it is thread-safe, it can still cause performance hiccups
     * if the cache is large and recreating images is expensive.</p>
     * 
     * @see ScaleCache#clearCache()
     */
    public void clearScaledCache() {
        // Flushes every cached VolatileImage. The next acquireScaled for each size recreates and
        // re-renders them.
        scaleCache.clearCache();
    }
}
