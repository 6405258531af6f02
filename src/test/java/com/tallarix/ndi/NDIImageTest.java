/*
 * Checks that NDIImage caches its BufferedImage. It has none before the first frame, and it is
 * rebuilt only when updateImage is given a frame, so edits to the returned image last until the
 * next frame.
 */
package com.tallarix.ndi;

import static com.tallarix.ndi.TestSupport.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class NDIImageTest {

	@Test
	void imageIsRebuiltOnlyAfterANewFrame() {
		NDIImage image = new NDIImage();
		assertNull(image.getBufferedImage());
		// The BGRA bytes are blue 0, green 0, red FF and alpha FF, which read back as ARGB
		// 0xFFFF0000.
		NDIlib_video_frame_v2_t red = frame(NDIlib_video_frame_v2_t.NDIlib_FourCC_type_BGRA, 1, 1, 4,
				new byte[] { 0, 0, (byte) 0xFF, (byte) 0xFF });
		image.updateImage(red);
		BufferedImage built = image.getBufferedImage();
		assertEquals(0xFFFF0000, built.getRGB(0, 0));
		built.setRGB(0, 0, 0xFF0000FF);
		assertEquals(0xFF0000FF, image.getBufferedImage().getRGB(0, 0), "rebuilt without a new frame");
		image.updateImage(red);
		assertEquals(0xFFFF0000, image.getBufferedImage().getRGB(0, 0));
	}
}
