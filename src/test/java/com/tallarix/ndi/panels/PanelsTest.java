/*
 * Checks the two Swing video components on screen: each is shown in a 480x320 frame, fed by a
 * camera process or an in-test sender, and read back through screen() until the wait succeeds.
 * NDIPanel's size label must equal the bounding box of bright pixels and its timecode must be
 * recent compared with a separate reference receiver. NDICanvas must paint black before any frame,
 * then the green frame with white overlay text in one top band and two bottom bands. A last test
 * gives both components an unknown tally name.
 */
package com.tallarix.ndi.panels;

import static com.tallarix.ndi.TestSupport.camera;
import static com.tallarix.ndi.TestSupport.near;
import static com.tallarix.ndi.TestSupport.reading;
import static com.tallarix.ndi.TestSupport.recent;
import static com.tallarix.ndi.TestSupport.screen;
import static com.tallarix.ndi.TestSupport.showsBars;
import static com.tallarix.ndi.TestSupport.solid;
import static com.tallarix.ndi.TestSupport.source;
import static com.tallarix.ndi.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.ndi.NDIReceiver;
import com.tallarix.ndi.NDISender;
import com.tallarix.ndi.NDISource;
import com.tallarix.ndi.TallyState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The two components on the screen, read back with a Robot; needs a display (Xvfb in CI).
 */
class PanelsTest {

	/**
	 * Builds and shows the frame through invokeAndWait, so the component is realized before the
	 * caller reads pixels; the caller must dispose the returned frame.
	 */
	private static JFrame show(Component panel) throws Exception {
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(panel);
			frame.setSize(480, 320);
			frame.setVisible(true);
		});
		return frame;
	}

	/**
	 * True when a white overlay text pixel lies in the band of rows from top to bottom.
	 */
	private static boolean whiteText(BufferedImage shot, int top, int bottom) {
		for (int y = top; y < bottom; y++) {
			// Only the leftmost 120 columns are searched, so white text lying further right does
			// not count.
			for (int x = 0; x < 120; x++) {
				if (near(shot.getRGB(x, y), Color.WHITE)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The smallest rectangle holding every pixel brighter than the panel's dark labels.
	 */
	private static Rectangle drawnArea(BufferedImage shot) {
		Rectangle area = null;
		for (int y = 0; y < shot.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				Color c = new Color(shot.getRGB(x, y));
				// A pixel counts when its strongest channel exceeds 100: (101,0,0) is included,
				// (100,100,100) is not.
				if (Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue())) > 100) {
					Rectangle pixel = new Rectangle(x, y, 1, 1);
					// Stays null when no pixel passes the threshold, so an all-dark shot yields
					// null.
					area = area == null ? pixel : area.union(pixel);
				}
			}
		}
		return area;
	}

	@Test
	void ndiPanelDrawsTheCameraWithItsLabels() throws Exception {
		Process camera = camera("Panel Camera", new CopyOnWriteArrayList<>());
		try {
			NDISource source = source("Panel Camera");
			NDIReceiver reference = reading(source);
			NDIPanel panel = new NDIPanel();
			panel.setShowName(true);
			panel.setShowTimecode(true);
			panel.setShowImageSize(true);
			JFrame frame = show(panel);
			try {
				panel.setSource(source);
				waitFor("the bars, the drawn size and a recent timecode", () -> {
					BufferedImage shot = screen(panel);
					Rectangle drawn = drawnArea(shot);
					// The label must match exactly: a drawn box 460 wide and 259 high requires the
					// text "460x259".
					return showsBars(shot) && panel.imageSize.getText().equals(drawn.width + "x" + drawn.height)
							&& recent(panel.timecode.getText(), reference);
				});
				// Checked after the wait, once frames and labels have arrived.
				assertEquals(source.getName(), panel.name.getText());
			} finally {
				frame.dispose();
				panel.close();
				reference.close();
			}
		} finally {
			camera.destroy();
		}
	}

	@Test
	void ndiCanvasDrawsTheFrameWithItsOverlays() throws Exception {
		NDISender sender = new NDISender("Canvas Sender");
		sender.start();
		NDICanvas canvas = new NDICanvas(source("Canvas Sender"), TallyState.Program, true, false, false);
		canvas.setShowName(true);
		canvas.setShowTimecode(true);
		canvas.setShowImageSize(true);
		JFrame frame = show(canvas);
		try {
			// Before any frame is sent, the corner pixel at (2,2) must be black.
			waitFor("the black background before any frame", () -> near(screen(canvas).getRGB(2, 2), Color.BLACK));
			waitFor("the frame and the name, timecode and size overlays", () -> {
				// A frame is sent on every poll, so frames keep arriving while the canvas connects
				// and one sent too early does not leave the wait without a picture.
				sender.sendVideoFrame(solid(160, 90, Color.GREEN));
				BufferedImage shot = screen(canvas);
				int h = shot.getHeight();
				// The centre must be green, and the rows 4 to 20, the 16 rows ending 4 above the
				// bottom and the 16 rows above those must each hold white text.
				return near(shot.getRGB(shot.getWidth() / 2, h / 2), Color.GREEN)
						&& whiteText(shot, 4, 20) && whiteText(shot, h - 20, h - 4) && whiteText(shot, h - 36, h - 20);
			});
		} finally {
			frame.dispose();
			canvas.close();
			sender.stop();
		}
	}

	@Test
	void tallyFromAnUnknownNameLeavesTheState() {
		for (INDIPanel panel : new INDIPanel[] { new NDIPanel(), new NDICanvas() }) {
			panel.setTallyStateAsString("Preview");
			// "Standby" is not a known name, so the state set by the previous call, Preview, must
			// remain.
			panel.setTallyStateAsString("Standby");
			assertEquals(TallyState.Preview, panel.getTallyState());
		}
	}
}
