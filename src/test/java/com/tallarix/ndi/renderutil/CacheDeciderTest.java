package com.tallarix.ndi.renderutil;

import static com.tallarix.ndi.TestSupport.frame;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.ndi.enhanced.image.NDIImageEnhanced;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class CacheDeciderTest {

	@Test
	void noSharedImageWithACropWindow() {
		NDIImageEnhanced image = new NDIImageEnhanced();
		image.updateImage(frame(NDIlib_video_frame_v2_t.NDIlib_FourCC_type_BGRA, 2, 2, 8, new byte[16]));
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration();
		CacheDecider.CacheRequest.Builder request = new CacheDecider.CacheRequest.Builder().ndiImage(image).gc(gc)
				.dw(4).dh(4).srcW(2).srcH(2);
		assertNotNull(CacheDecider.tryAcquireShared(request.build()));
		assertNull(CacheDecider.tryAcquireShared(request.window(new Rectangle(0, 0, 1, 1)).build()));
	}
}
