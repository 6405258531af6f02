package com.tallarix.ndi.internal.wrapper;

import static com.tallarix.ndi.TestSupport.solid;
import static com.tallarix.ndi.TestSupport.waitFor;

import com.tallarix.ndi.NDISender;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The viewer program; needs a display (Xvfb in CI).
 */
class JavaTestProgramTest {

	private static JLabel label() {
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof JFrame && frame.isDisplayable()) {
				for (Component c : ((JFrame) frame).getContentPane().getComponents()) {
					if (c instanceof JLabel && ((JLabel) c).getText().contains("Timecode: ")) {
						return (JLabel) c;
					}
				}
			}
		}
		return null;
	}

	@Test
	void viewerShowsTheFirstSourcesSizeAndTimecode() throws Exception {
		// The stand-in lists sources by name, so this one comes first.
		NDISender sender = new NDISender("!Viewer Sender");
		sender.start();
		JavaTest.main(new String[0]);
		waitFor("the size and timecode", () -> {
			sender.sendVideoFrame(solid(48, 36, Color.ORANGE));
			JLabel label = label();
			// The viewer asks for the lowest bandwidth, so it gets a half-size proxy.
			return label != null && label.getText().equals("24x18 Timecode: 0");
		});
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(label()).dispose());
		sender.stop();
	}
}
