package example;

import com.tallarix.ndi.TallyState;
import com.tallarix.ndi.panels.INDIPanel;
import com.tallarix.ndi.panels.NDICanvas;
import com.tallarix.ndi.panels.NDIPanel;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Example of the library: shows the source named on the command line, such as "HOST (Camera 1)",
 * in an NDIPanel and an NDICanvas side by side, with the name, timecode and image-size overlays on
 * and the tally set to Program.
 */
public class PanelExample {

	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("Usage: PanelExample \"HOST (source name)\"");
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame("NDI: " + args[0]);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().setLayout(new GridLayout(1, 2, 4, 0));
				for (INDIPanel panel : new INDIPanel[] { new NDIPanel(), new NDICanvas() }) {
					panel.setShowName(true);
					panel.setShowTimecode(true);
					panel.setShowImageSize(true);
					panel.setTallyState(TallyState.Program);
					try {
						panel.setSource(args[0]);
					} catch (IOException e) {
						e.printStackTrace();
					}
					frame.getContentPane().add((Component) panel);
				}
				frame.setSize(1300, 420);
				frame.setVisible(true);
			}
		});
	}
}
