package com.tallarix.ndi.enhanced.image;

import static com.tallarix.ndi.TestSupport.frame;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageBufferManagerImplTest {

	private static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, RED = 0xFFFF0000;

	private final ImageBufferManagerImpl buffers = new ImageBufferManagerImpl();

	private int[] pixels(NDIlib_video_frame_v2_t frame) {
		buffers.updateImage(frame);
		BufferedImage image = buffers.getFrontImage();
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	void bgrFramesKeepTheirPixels() {
		// BGRX: the fourth byte is not alpha, so alpha is forced opaque.
		byte[] bgrx = { 0x30, 0x20, 0x10, 0x00, 0x03, 0x02, 0x01, 0x7F };
		assertArrayEquals(new int[] { 0xFF102030, 0xFF010203 }, pixels(frame(NDIYuvToArgb.F_BGRX, 2, 1, 8, bgrx)));
		// BGRA rows with 4 bytes of padding at the end of each.
		byte[] padded = { 1, 2, 3, 4, 0, 0, 0, 0, 5, 6, 7, 8, 0, 0, 0, 0 };
		assertArrayEquals(new int[] { 0x04030201, 0x08070605 }, pixels(frame(NDIYuvToArgb.F_BGRA, 1, 2, 8, padded)));
	}

	@Test
	void yuvFramesAreConvertedToRgb() {
		// UYVY, 3 pixels wide in rows of 12 bytes: the third pixel takes the first half of a cut pair.
		byte[] uyvy = { (byte) 128, (byte) 235, (byte) 128, (byte) 235, (byte) 128, 16, (byte) 128, 16, 0, 0, 0, 0,
				90, 81, (byte) 240, 81, (byte) 128, (byte) 235, (byte) 128, (byte) 235, 0, 0, 0, 0 };
		assertArrayEquals(new int[] { WHITE, WHITE, BLACK, RED, RED, WHITE }, pixels(frame(NDIYuvToArgb.F_UYVY, 3, 2, 12, uyvy)));
		// NV12: a 2x2 Y plane, then one U,V pair for all four pixels.
		byte[] nv12 = { 81, 81, (byte) 235, 16, 90, (byte) 240 };
		assertArrayEquals(new int[] { RED, RED, 0xFFFFB3B2, 0xFFB30000 }, pixels(frame(NDIYuvToArgb.F_NV12, 2, 2, 2, nv12)));
	}

	@Test
	void frameWithAStrideTooShortForARowLeavesTheLastFrame() {
		NDIlib_video_frame_v2_t first = frame(NDIYuvToArgb.F_BGRA, 2, 1, 8, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		first.timecode = 1;
		buffers.updateImage(first);
		BufferedImage shown = buffers.getFrontImage();
		NDIlib_video_frame_v2_t shortRows = frame(NDIYuvToArgb.F_BGRA, 2, 1, 4, new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 });
		shortRows.timecode = 2;
		buffers.updateImage(shortRows);
		assertEquals(shown, buffers.getFrontImage());
		assertEquals(0x04030201, shown.getRGB(0, 0));
		assertEquals(1, buffers.getTimecode());
	}

	@Test
	void imageStillBeingDrawnIsNotOverwritten() throws Exception {
		buffers.updateImage(frame(NDIYuvToArgb.F_BGRA, 1, 1, 4, new byte[] { 1, 1, 1, 1 }));
		BufferedImage drawn = buffers.getFrontImage();
		Thread writer = new Thread(() -> {
			buffers.updateImage(frame(NDIYuvToArgb.F_BGRA, 1, 1, 4, new byte[] { 2, 2, 2, 2 }));
			buffers.updateImage(frame(NDIYuvToArgb.F_BGRA, 1, 1, 4, new byte[] { 3, 3, 3, 3 }));
		});
		// Held as the drawing code holds it while it draws.
		synchronized (drawn) {
			writer.start();
			writer.join(300);
			assertEquals(0x01010101, drawn.getRGB(0, 0));
		}
		writer.join();
		assertEquals(0x03030303, buffers.getFrontImage().getRGB(0, 0));
	}
}
