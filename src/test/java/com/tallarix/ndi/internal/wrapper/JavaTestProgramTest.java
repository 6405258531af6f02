package com.tallarix.ndi.internal.wrapper;

import static com.tallarix.ndi.TestSupport.camera;
import static com.tallarix.ndi.TestSupport.reading;
import static com.tallarix.ndi.TestSupport.recent;
import static com.tallarix.ndi.TestSupport.showsBars;
import static com.tallarix.ndi.TestSupport.source;
import static com.tallarix.ndi.TestSupport.waitFor;

import com.tallarix.ndi.NDIReceiver;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The viewer program; needs a display (Xvfb in CI).
 */
class JavaTestProgramTest {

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
					Component picture = viewer.getComponent(0);
					String label = ((JLabel) viewer.getComponent(1)).getText();
					try {
						Point at = picture.getLocationOnScreen();
						Rectangle area = new Rectangle(at.x, at.y, picture.getWidth(), picture.getHeight());
						// The viewer asks for the lowest bandwidth, so it gets a half-size proxy.
						return showsBars(new Robot().createScreenCapture(area)) && label.startsWith("320x180 Timecode: ")
								&& recent(label.substring("320x180 Timecode: ".length()), reference);
					} catch (AWTException e) {
						throw new IllegalStateException(e);
					}
				});
			} finally {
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
