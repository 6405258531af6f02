/*
 * Feeds two 2x2 BGRA frames in turn into one NDIImageEnhanced and checks that
 * CacheDecider.tryAcquireShared returns a 4x4 snapshot of the latest frame, each source pixel
 * filling a 2x2 block. With a crop window added to the same request it returns null.
 */
package com.tallarix.ndi.renderutil;

import static com.tallarix.ndi.TestSupport.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.ndi.enhanced.image.NDIImageEnhanced;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class CacheDeciderTest {

	@Test
	void sharedImageHoldsTheLatestFrameScaledAndNoneWithACropWindow() {
		NDIImageEnhanced image = new NDIImageEnhanced();
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration();
		CacheDecider.CacheRequest.Builder request = new CacheDecider.CacheRequest.Builder().ndiImage(image).gc(gc)
				.dw(4).dh(4).srcW(2).srcH(2);
		// Two 2x2 frames, given as RGB; the second replaces the first in the shared image.
		for (int[] rgb : new int[][] { { 0xff0000, 0x00ff00, 0x0000ff, 0xffffff }, { 0x123456, 0x654321, 0xabcdef, 0x000000 } }) {
			byte[] bgra = new byte[16];
			for (int i = 0; i < 4; i++) {
				// Bytes go blue, green, red, then opaque alpha; 0xff0000 becomes 00, 00, ff, ff.
				bgra[i * 4] = (byte) rgb[i];
				bgra[i * 4 + 1] = (byte) (rgb[i] >> 8);
				bgra[i * 4 + 2] = (byte) (rgb[i] >> 16);
				bgra[i * 4 + 3] = (byte) 0xff;
			}
			image.updateImage(frame(NDIlib_video_frame_v2_t.NDIlib_FourCC_type_BGRA, 2, 2, 8, bgra));
			BufferedImage shared = CacheDecider.tryAcquireShared(request.build()).getSnapshot();
			for (int y = 0; y < 4; y++) {
				for (int x = 0; x < 4; x++) {
					// Destination (x,y) maps to source pixel y/2*2 + x/2; for (3,1) that is 0*2+1
					// = 1, the second color. Alpha is masked off before comparing.
					assertEquals(rgb[y / 2 * 2 + x / 2], shared.getRGB(x, y) & 0xffffff, "pixel " + x + "," + y);
				}
			}
		}
		// The builder keeps its earlier settings, so the window is the only change from the
		// requests above.
		assertNull(CacheDecider.tryAcquireShared(request.window(new Rectangle(0, 0, 1, 1)).build()));
	}
}
