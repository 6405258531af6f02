package com.tallarix.ndi.enhanced.image;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Needs a display (Xvfb in CI) for its GraphicsConfiguration.
 */
class ScaleCacheImplTest {

	@Test
	void clearingWhileRenderingStillGivesAnImage() throws Exception {
		ScaleCacheImpl cache = new ScaleCacheImpl();
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		BufferedImage src = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB);
		// As after a display change: the cache is cleared while frames are scaled.
		Thread clearing = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				cache.clearCache();
			}
		});
		clearing.start();
		try {
			long end = System.currentTimeMillis() + 2000;
			for (long generation = 0; System.currentTimeMillis() < end; generation++) {
				assertNotNull(cache.acquireScaled(gc, 640, 360, true, src, generation));
			}
		} finally {
			clearing.interrupt();
			clearing.join();
		}
	}
}
