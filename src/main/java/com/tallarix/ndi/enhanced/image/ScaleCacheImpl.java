/*
 * Caches scaled, GPU-friendly copies of a source frame, one entry per graphics configuration,
 * target size and interpolation flag. Each entry keeps two VolatileImages and renders a new frame
 * into the one that is not front, then flips the front index and tags it with the caller's
 * generation. A later call with the same generation gets the front back without redrawing. Work on
 * an entry runs under that entry's monitor, and drawing then also takes the source image's and the
 * target image's monitors. Entries idle past a time-to-live are flushed and removed by a throttled
 * sweep.
 */
package com.tallarix.ndi.enhanced.image;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ScaleCache - Manages scaled image cache with VolatileImage for optimized rendering
 * 
 * This class caches scaled versions of images using VolatileImage objects and evicts
 * entries that have been idle longer than a time-to-live.
 * Supports both nearest-neighbor and bilinear interpolation for quality control.
 */
public class ScaleCacheImpl implements ScaleCache {
    
    private static final Logger logger = LoggerFactory.getLogger(ScaleCacheImpl.class);
    
    /**
     * Two requests share an entry only when width, height, quality flag and configuration all
     * match.
     */
    private static final class Key {
        final GraphicsConfiguration gc; final int dw, dh; final boolean hq;
        Key(GraphicsConfiguration gc, int dw, int dh, boolean hq){ this.gc=gc; this.dw=dw; this.dh=dh; this.hq=hq; }
        @Override public boolean equals(Object o){ if(this==o)return true; if(!(o instanceof Key))return false;
            Key k=(Key)o; return dw==k.dw && dh==k.dh && hq==k.hq && Objects.equals(gc,k.gc); }
        @Override public int hashCode(){ int h=(dw*31+dh)*31+(hq?1:0); return h ^ System.identityHashCode(gc); }
    }
    
    /**
     * Per-key state, changed under the entry's monitor: genFront is the generation drawn into the
     * front image, with -1 meaning none yet, and lastAccessNs is when it was last served or drawn.
     */
    private static final class Entry {
        volatile VolatileImage[] vi = new VolatileImage[2]; volatile int frontIdx = 0;
        volatile int w, h; volatile long genFront = -1L, lastAccessNs = 0L;
    }
    
    private final ConcurrentMap<Key, Entry> viCache = new ConcurrentHashMap<>();
    
    // Idle TTL and sweep interval for cache entries
    private static final long VI_TTL_NS  = Math.max(100L,  Long.getLong("ndi.vi.ttl.ms",    2000)) * 1_000_000L;
    /**
     * Both take milliseconds from system properties, raised to a floor, then turn them into
     * nanoseconds: the default TTL of 2000 ms gives 2_000_000_000 ns, and a sweep setting of 5 ms
     * is raised to 10 ms.
     */
    private static final long SWEEP_NS   = Math.max(10L,   Long.getLong("ndi.vi.sweep.ms",  250 )) * 1_000_000L;
    private volatile long lastSweepNs = 0L;

    /**
     * Acquires a scaled VolatileImage of the given source image using the specified graphics configuration,
     * destination size, and optional high quality interpolation. Returns null if any argument is invalid.
     *
     */
    @Override
    public VolatileImage acquireScaled(GraphicsConfiguration gc, int dw, int dh, boolean hq, BufferedImage src, long generation) {
        // Invalid arguments return null before any entry is created.
        if (gc == null || src == null || dw <= 0 || dh <= 0) return null;
        final long nowNs = System.nanoTime();
        Key key = new Key(gc, dw, dh, hq);
        Entry e = viCache.get(key);
        // If two threads miss at once, putIfAbsent makes both use whichever entry reached the map
        // first.
        if (e == null) {
            Entry created = new Entry();
            Entry prior = viCache.putIfAbsent(key, created);
            e = (prior != null) ? prior : created;
        }
        VolatileImage result;
        synchronized (e) {
            // A size change or an incompatible image reallocates both images and resets genFront
            // to -1, so the lookup below misses and a fresh render follows.
            if (needsRecreate(e, gc, dw, dh)) {
                recreateBuffers(e, gc, dw, dh);
            }
            result = getCachedVI(e, gc, generation, nowNs);
            if (result == null) {
                result = renderIntoBack(e, gc, hq, src, generation, nowNs);
            }
        }
        // Runs after e's monitor is released; sweepStale locks each entry itself.
        sweepStale(nowNs);
        return result;
    }
    
    private VolatileImage renderIntoBack(Entry  e, GraphicsConfiguration gc, boolean hq,
	      BufferedImage src, long generation, long nowNs) {
		// Draws into the non-front image so the image handed out earlier stays whole until the
		// flip.
		final int  	backIdx		= e.frontIdx ^ 1;
		VolatileImage backVI	= e.vi[backIdx];
		// Covers a slot left empty or made incompatible; e.w and e.h already hold the size set by
		// recreateBuffers.
		if (backVI == null || backVI.validate(gc) == VolatileImage.IMAGE_INCOMPATIBLE) {
		if (backVI != null) 
			try { backVI.flush(); } catch (Exception exc) { logger.warn("Exception flushing VolatileImage during acquireScaled", exc); }
		backVI = gc.createCompatibleVolatileImage(e.w, e.h, Transparency.OPAQUE);
		e.vi[backIdx] = backVI;
		}
		Object interp = hq ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
		                 : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		// Redraws while the image reports lost contents, revalidating on each pass.
		do {
			if (backVI.validate(gc) == VolatileImage.IMAGE_INCOMPATIBLE) {
			try { backVI.flush(); } catch (Exception exc) { logger.warn("Exception flushing VolatileImage during acquireScaled", exc); }
			backVI = gc.createCompatibleVolatileImage(e.w, e.h, Transparency.OPAQUE);
			e.vi[backIdx] = backVI;
			}
			Graphics2D g = backVI.createGraphics();
			try {
				// Src overwrites every destination pixel, so nothing from an older frame shows
				// through.
				g.setComposite(AlphaComposite.Src);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp);
				// Under both monitors: the frame writer leaves src alone meanwhile, and a reader still
				// drawing this image, the previous front, finishes first.
				synchronized (src) {
					synchronized (backVI) {
						g.drawImage(src, 0, 0, e.w, e.h, null);
					}
				}
			} finally {
				g.dispose();
			}
		} while (backVI.contentsLost());
		// Publish
		e.frontIdx = backIdx;
		// Tagging the new front lets later calls for the same generation reuse it without scaling
		// again.
		e.genFront = generation;
		e.lastAccessNs = nowNs;
		return e.vi[e.frontIdx];
	}

	/**
	 * Flushes both images and empties both slots so recreateBuffers starts from nothing.
	 */
	private void flushOld(Entry e) {
		for (int k = 0; k < 2; k++) {
			VolatileImage v = e.vi[k];
			if (v != null) {
				try {
					v.flush();
				} catch (Exception exception) {
					logger.warn("Exception flushing VolatileImage during recreateBuffers", exception);
				}
			}
			e.vi[k] = null;
		}
	}
    
    private void flushEntryImages(Entry e, String context) {
        for (int k = 0; k < 2; k++) {
        	VolatileImage v = e.vi[k];
            if (v != null) {
                try { v.flush(); } catch (Exception exception) {
                	logger.warn("Exception flushing VolatileImage during " + context, exception);
                }
                e.vi[k] = null;
            }
        }
    }
    

    @Override
    public void clearCache() {
        for (Entry e : viCache.values()) {
            if (e == null) continue;
            // Under the entry's lock, so an acquireScaled rendering into it finishes first.
            synchronized (e) {
                // Clears the slots, so a reader holding the entry gets a miss and renders again.
                flushEntryImages(e, "clearScaledCache");
            }
        }
        viCache.clear();
    }

    @Override
	public void sweepStale(long nowNs) {
		long last = lastSweepNs;
		// With the default 250 ms interval, a call 100 ms after the last sweep returns at once;
		// one 300 ms after it scans every entry.
		if (nowNs - last < SWEEP_NS)
			return;
		lastSweepNs = nowNs;
		for (Map.Entry<Key, Entry> me : viCache.entrySet()) {
			Entry e = me.getValue();
			if (e == null)
				continue;
			synchronized (e) {
				long idle = nowNs - e.lastAccessNs;
				if (idle > VI_TTL_NS) {
					flushEntryImages(e, "sweepStaleScaledCache");
					// Removes the key only if it still maps to this entry.
					viCache.remove(me.getKey(), e);
				}
			}
		}
	}

	/**
	 * Returns true when the size differs or either image is incompatible with gc.
	 */
	private boolean needsRecreate(Entry e, GraphicsConfiguration gc, int dw, int dh) {
		boolean needRecreate = (e.w != dw || e.h != dh);
		if (!needRecreate) {
			VolatileImage f = e.vi[e.frontIdx];
			VolatileImage b = e.vi[e.frontIdx ^ 1];
			if ((f != null && f.validate(gc) == VolatileImage.IMAGE_INCOMPATIBLE)
					|| (b != null && b.validate(gc) == VolatileImage.IMAGE_INCOMPATIBLE)) {
				needRecreate = true;
			}
		}
		return needRecreate;
	}
	
	private void recreateBuffers(Entry e, GraphicsConfiguration gc, int dw, int dh) {
		flushOld(e);
		e.vi[0] = gc.createCompatibleVolatileImage(dw, dh, Transparency.OPAQUE);
		e.vi[1] = gc.createCompatibleVolatileImage(dw, dh, Transparency.OPAQUE);
		e.frontIdx = 0;
		e.w = dw;
		e.h = dh;
		e.genFront = -1L;
	}
	
	/**
	 * If the front was drawn for generation 7, a call with 7 and intact contents returns it and
	 * refreshes lastAccessNs; a call with 8 gets null and the caller re-scales.
	 */
	private VolatileImage getCachedVI (Entry e, GraphicsConfiguration gc, long generation, long nowNs) {
		VolatileImage frontVI = e.vi[e.frontIdx];
		if (e.genFront == generation && frontVI != null) {
		  int val = frontVI.validate(gc);
		  if (val != VolatileImage.IMAGE_INCOMPATIBLE && !frontVI.contentsLost()) {
		    e.lastAccessNs = nowNs;
		    return frontVI;
		  }
		}
		// Stale, incompatible or lost contents: caller re-scales
		return null;
	}
}
