/*
 * Tests the viewer program end to end: it starts a camera process, opens a reference receiver on
 * the same source, and launches JavaTest.main. It then polls the displayed window until its
 * picture shows color bars and its label gives the 320x180 size and a timecode close to what the
 * reference receiver sees. Teardown disposes the viewer window on the event thread, closes the
 * receiver and destroys the camera process, in that order.
 */
package com.tallarix.ndi.internal.wrapper;

import static com.tallarix.ndi.TestSupport.camera;
import static com.tallarix.ndi.TestSupport.reading;
import static com.tallarix.ndi.TestSupport.recent;
import static com.tallarix.ndi.TestSupport.screen;
import static com.tallarix.ndi.TestSupport.showsBars;
import static com.tallarix.ndi.TestSupport.source;
import static com.tallarix.ndi.TestSupport.waitFor;

import com.tallarix.ndi.NDIReceiver;

import java.awt.Container;
import java.awt.Frame;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The viewer program; needs a display (Xvfb in CI).
 */
class JavaTestProgramTest {

	/**
	 * Returns the content pane of the first displayable JFrame, or null before the program has
	 * opened its window or after it was disposed, so every caller checks for null.
	 */
	private static Container viewer() {
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof JFrame && frame.isDisplayable()) {
				return ((JFrame) frame).getContentPane();
			}
		}
		return null;
	}

	@Test
	void viewerShowsTheFirstSourcesPictureSizeAndTimecode() throws Exception {
		// The stand-in lists sources by name, so this one comes first.
		Process camera = camera("!Viewer Camera", new CopyOnWriteArrayList<>());
		try {
			NDIReceiver reference = reading(source("!Viewer Camera"));
			JavaTest.main(new String[0]);
			try {
				waitFor("the bars, the size and a recent timecode", () -> {
					Container viewer = viewer();
					if (viewer == null || !viewer.isShowing()) {
						return false;
					}
					// Relies on the layout order: component 0 is the picture and component 1 a
					// JLabel, so reordering the viewer's components breaks this cast.
					String label = ((JLabel) viewer.getComponent(1)).getText();
					// The viewer asks for the lowest bandwidth, so it gets a half-size proxy.
					return showsBars(screen(viewer.getComponent(0))) && label.startsWith("320x180 Timecode: ")
							&& recent(label.substring("320x180 Timecode: ".length()), reference);
				});
			} finally {
				// Disposal runs on the event thread and only when a window exists, so a wait that
				// failed before the window appeared does not throw here and replace the original
				// failure.
				SwingUtilities.invokeAndWait(() -> {
					if (viewer() != null) {
						SwingUtilities.getWindowAncestor(viewer()).dispose();
					}
				});
				reference.close();
			}
		} finally {
			camera.destroy();
		}
	}
}
