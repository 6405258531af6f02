package com.tallarix.ndi.panels;

import static com.tallarix.ndi.TestSupport.near;
import static com.tallarix.ndi.TestSupport.solid;
import static com.tallarix.ndi.TestSupport.source;
import static com.tallarix.ndi.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.ndi.NDISender;
import com.tallarix.ndi.NDISource;
import com.tallarix.ndi.TallyState;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The two components on the screen, read back with a Robot; needs a display (Xvfb in CI).
 */
class PanelsTest {

	private static JFrame show(Component panel) throws Exception {
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(panel);
			frame.setSize(480, 320);
			frame.setVisible(true);
		});
		return frame;
	}

	private static BufferedImage screen(Component panel) throws AWTException {
		Point at = panel.getLocationOnScreen();
		return new Robot().createScreenCapture(new Rectangle(at.x, at.y, panel.getWidth(), panel.getHeight()));
	}

	/**
	 * True when a white overlay text pixel lies in the band of rows from top to bottom.
	 */
	private static boolean whiteText(BufferedImage shot, int top, int bottom) {
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < 120; x++) {
				if (near(shot.getRGB(x, y), Color.WHITE)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void ndiPanelDrawsTheFrameWithItsLabels() throws Exception {
		NDISender sender = new NDISender("Panel Sender");
		sender.start();
		NDISource source = source("Panel Sender");
		NDIPanel panel = new NDIPanel();
		panel.setShowName(true);
		panel.setShowTimecode(true);
		panel.setShowImageSize(true);
		JFrame frame = show(panel);
		panel.setSource(source);
		waitFor("the frame on screen", () -> {
			sender.sendVideoFrame(solid(160, 90, Color.GREEN));
			try {
				BufferedImage shot = screen(panel);
				return near(shot.getRGB(shot.getWidth() / 2, shot.getHeight() / 2), Color.GREEN);
			} catch (AWTException e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(source.getName(), panel.name.getText());
		assertEquals("0", panel.timecode.getText());
		assertEquals(panel.getImageWidth() + "x" + panel.getImageHeight(), panel.imageSize.getText());
		assertTrue(panel.name.isVisible() && panel.timecode.isVisible() && panel.imageSize.isVisible());
		frame.dispose();
		panel.close();
		sender.stop();
	}

	@Test
	void ndiCanvasDrawsTheFrameWithItsOverlays() throws Exception {
		NDISender sender = new NDISender("Canvas Sender");
		sender.start();
		NDICanvas canvas = new NDICanvas();
		canvas.setShowName(true);
		canvas.setShowTimecode(true);
		canvas.setShowImageSize(true);
		JFrame frame = show(canvas);
		canvas.setSource(source("Canvas Sender"));
		waitFor("the frame and the name, timecode and size overlays", () -> {
			sender.sendVideoFrame(solid(160, 90, Color.GREEN));
			try {
				BufferedImage shot = screen(canvas);
				int h = shot.getHeight();
				return near(shot.getRGB(shot.getWidth() / 2, h / 2), Color.GREEN)
						&& whiteText(shot, 4, 20) && whiteText(shot, h - 20, h - 4) && whiteText(shot, h - 36, h - 20);
			} catch (AWTException e) {
				throw new IllegalStateException(e);
			}
		});
		frame.dispose();
		canvas.close();
		sender.stop();
	}

	@Test
	void tallyFromAnUnknownNameLeavesTheState() {
		for (INDIPanel panel : new INDIPanel[] { new NDIPanel(), new NDICanvas() }) {
			panel.setTallyStateAsString("Preview");
			panel.setTallyStateAsString("Standby");
			assertEquals(TallyState.Preview, panel.getTallyState());
		}
	}
}
