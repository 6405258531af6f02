/*
 * Checks how FramePicker.pickFrame chooses between a received image and an alternate icon. A
 * missing image or a receiver that has never received gives the icon's image with aspect 0, a
 * fresh receiver gives the image's BufferedImage with its 2.0 picture aspect ratio, and a stale
 * receiver whose alternate is not an ImageIcon still gives the received image.
 */
package com.tallarix.ndi.renderutil;

import static com.tallarix.ndi.TestSupport.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tallarix.ndi.NDIImage;
import com.tallarix.ndi.NDIReceiver;
import com.tallarix.ndi.NDISource;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class FramePickerTest {

	@Test
	void altImageStandsInForAStaleOrMissingFrame() throws Exception {
		BufferedImage alt = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		ImageIcon altIcon = new ImageIcon(alt);
		NDIImage image = new NDIImage();
		NDIlib_video_frame_v2_t frame = frame(NDIlib_video_frame_v2_t.NDIlib_FourCC_type_BGRA, 1, 1, 4, new byte[4]);
		// A non-default aspect, so the fresh pick can be seen to carry the frame's ratio through.
		frame.picture_aspect_ratio = 2f;
		image.updateImage(frame);
		// Created with a source, a receiver counts from then; without one, it has never received.
		NDIReceiver fresh = new NDIReceiver(new NDISource("Picker Source"), false);
		NDIReceiver stale = new NDIReceiver();

		assertSame(alt, FramePicker.pickFrame(null, fresh, altIcon).src);
		FramePicker.FramePick stalePick = FramePicker.pickFrame(image, stale, altIcon);
		assertSame(alt, stalePick.src);
		// The alternate pick reports 0 rather than the frame's ratio of 2.
		assertEquals(0f, stalePick.aspect);
		FramePicker.FramePick freshPick = FramePicker.pickFrame(image, fresh, altIcon);
		assertSame(image.getBufferedImage(), freshPick.src);
		assertEquals(2f, freshPick.aspect);
		// With no usable alt image, a stale frame is still drawn.
		assertSame(image.getBufferedImage(), FramePicker.pickFrame(image, stale, "not an icon").src);
		fresh.close();
	}
}
