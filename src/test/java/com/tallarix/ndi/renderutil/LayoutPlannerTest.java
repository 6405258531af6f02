/*
 * Checks LayoutPlanner.plan on a fixed 200x100 image by comparing the source and destination
 * rectangles it returns for each fill mode and for crop windows, including one partly outside the
 * image and one with zero width.
 */
package com.tallarix.ndi.renderutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class LayoutPlannerTest {

	private static final BufferedImage IMAGE = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);

	/**
	 * Sets only the component size, image, fill mode, window and window normalization.
	 */
	private static LayoutPlanner.Layout plan(int w, int h, String fill, Rectangle window, Dimension norm) {
		return LayoutPlanner.plan(new LayoutPlanner.PlanParameters.Builder().compW(w).compH(h).src(IMAGE)
				.fillMode(fill).window(window).windowNorm(norm).build());
	}

	/** Source rectangle, then destination rectangle. */
	private static int[] rects(LayoutPlanner.Layout l) {
		return new int[] { l.sx, l.sy, l.sw, l.sh, l.dx, l.dy, l.dw, l.dh };
	}

	@Test
	void fillModesFitCropOrStretch() {
		// Default fit keeps 2:1: the image scales to 400x200 and is centred vertically at dy =
		// (400 - 200) / 2 = 100.
		assertArrayEquals(new int[] { 0, 0, 200, 100, 0, 100, 400, 200 }, rects(plan(400, 400, null, null, null)));
		// Crop fills the height: 800x400, centred at dx = (400 - 800) / 2 = -200, so the sides
		// fall outside.
		assertArrayEquals(new int[] { 0, 0, 200, 100, -200, 0, 800, 400 }, rects(plan(400, 400, "Crop", null, null)));
		// "both" stretches each axis on its own to the full 400x400.
		assertArrayEquals(new int[] { 0, 0, 200, 100, 0, 0, 400, 400 }, rects(plan(400, 400, "both", null, null)));
	}

	@Test
	void windowsAreScaledClippedOrEmpty() {
		// In units of a 100x50 normalization, on a 200x100 image.
		assertArrayEquals(new int[] { 100, 50, 100, 50, 0, 0, 100, 50 },
				rects(plan(100, 50, null, new Rectangle(50, 25, 50, 25), new Dimension(100, 50))));
		// Half of the window lies left of the image: that half of the destination is left out.
		assertArrayEquals(new int[] { 0, 0, 50, 100, 50, 0, 50, 100 },
				rects(plan(100, 100, null, new Rectangle(-50, 0, 100, 100), null)));
		// A window with zero width yields no layout at all.
		assertNull(plan(100, 100, null, new Rectangle(10, 10, 0, 20), null));
	}
}
