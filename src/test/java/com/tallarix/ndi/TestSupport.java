package com.tallarix.ndi;

import static org.junit.jupiter.api.Assertions.fail;

import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;
import com.sun.jna.Memory;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Helpers shared by the tests.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Checks the condition every 50 ms until it holds, failing after five seconds.
	 */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * The source announced as "HOST (name)", once discovery lists it.
	 */
	public static NDISource source(String name) throws InterruptedException {
		NDISource[] found = new NDISource[1];
		waitFor(name, () -> {
			for (NDISource s : NDI.getNDI().findNDISources(0)) {
				if (s.getName().endsWith(" (" + name + ")")) {
					found[0] = s;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	public static BufferedImage solid(int width, int height, Color color) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		return image;
	}

	/**
	 * True when each of the colour's components is within 40 of the one given.
	 */
	public static boolean near(int rgb, Color color) {
		Color c = new Color(rgb);
		return Math.abs(c.getRed() - color.getRed()) < 40 && Math.abs(c.getGreen() - color.getGreen()) < 40
				&& Math.abs(c.getBlue() - color.getBlue()) < 40;
	}

	public static NDIlib_video_frame_v2_t frame(int fourCC, int width, int height, int stride, byte[] data) {
		NDIlib_video_frame_v2_t frame = new NDIlib_video_frame_v2_t();
		frame.FourCC = fourCC;
		frame.xres = width;
		frame.yres = height;
		frame.line_stride_in_bytes = stride;
		frame.p_data = new Memory(data.length);
		frame.p_data.write(0, data, 0, data.length);
		return frame;
	}

	/**
	 * What the component shows on the screen, read back with a Robot.
	 */
	public static BufferedImage screen(Component component) {
		Point at = component.getLocationOnScreen();
		try {
			return new Robot().createScreenCapture(new Rectangle(at.x, at.y, component.getWidth(), component.getHeight()));
		} catch (AWTException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when the picture shows the camera's colour bars: yellow, cyan, magenta and blue among them.
	 */
	public static boolean showsBars(BufferedImage picture) {
		Color[] bars = { new Color(191, 191, 0), new Color(0, 191, 191), new Color(191, 0, 191), new Color(0, 0, 191) };
		boolean[] seen = new boolean[bars.length];
		for (int y = 0; y < picture.getHeight(); y += 2) {
			for (int x = 0; x < picture.getWidth(); x += 2) {
				for (int i = 0; i < bars.length; i++) {
					seen[i] |= near(picture.getRGB(x, y), bars[i]);
				}
			}
		}
		return seen[0] && seen[1] && seen[2] && seen[3];
	}

	/**
	 * A receiver outside the pool, reading in a thread of its own.
	 */
	public static NDIReceiver reading(NDISource source) throws IOException {
		NDIReceiver rx = new NDIReceiver(source, true);
		rx.addObserver((o, arg) -> {
		});
		return rx;
	}

	/**
	 * True when the shown timecode is above 0 and within half a second of the one the reference
	 * receiver last got from the source.
	 */
	public static boolean recent(String shown, INDIReceiver reference) {
		long timecode = Long.parseLong(shown.trim());
		return timecode > 0 && Math.abs(reference.getImage().getTimecode() - timecode) < 5_000_000;
	}

	/**
	 * Starts the stand-in camera, built beside the library, adding each line it prints to lines; a
	 * channel count of "1" makes it send mono audio.
	 */
	public static Process camera(String name, List<String> lines, String... channels) throws IOException {
		List<String> command = new ArrayList<>(List.of("target/ndi-stub-camera", name));
		command.addAll(List.of(channels));
		Process camera = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(camera.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (IOException e) {
				// the camera has stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		return camera;
	}
}
