/*
 * Tests the sending side together with discovery, lookup, pooled receivers, destinations and the
 * sender run as its own program. Frames are sent again on every waitFor poll, so no check depends
 * on one frame arriving after the receiver has connected. Each test stops its senders and closes
 * its receivers and destinations in finally blocks, even when an assertion fails.
 */
package com.tallarix.ndi;

import static com.tallarix.ndi.TestSupport.near;
import static com.tallarix.ndi.TestSupport.solid;
import static com.tallarix.ndi.TestSupport.source;
import static com.tallarix.ndi.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NDITest {

	private final NDI ndi = NDI.getNDI();

	@Test
	void discoveryListsAndLooksUpASender() throws Exception {
		NDISender sender = new NDISender("Discovery Sender");
		sender.start();
		try {
			// Announced names look like "HOST (name)", so only the suffix is matched. orElseThrow
			// fails the test when the sender is not listed.
			NDISource found = Arrays.stream(ndi.findNDISources(300))
					.filter(s -> s.getName().endsWith(" (Discovery Sender)")).findFirst().orElseThrow();
			// A provider searched with a zero wait must list an equal source; equality is by name
			// and url.
			assertTrue(new NDIBackedSourceProvider().findSources(0).contains(found));
			assertEquals(found, ndi.lookupSource(found.getName()));
			// An unknown name looks up to null.
			assertNull(ndi.lookupSource("No Such Source"));
		} finally {
			sender.stop();
		}
	}

	@Test
	void sentPixelsReachAPooledReceiver() throws Exception {
		NDISender sender = new NDISender("Standard Sender");
		sender.start();
		try {
			NDISource source = source("Standard Sender");
			INDIReceiver rx = ndi.getReceiver(source, true);
			try {
				AtomicBoolean notified = new AtomicBoolean();
				rx.addObserver((o, arg) -> notified.set(true));
				BufferedImage sent = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < 32; y++) {
					for (int x = 0; x < 64; x++) {
						// Red is x * 4 and green is y * 8, with blue fixed at 0x55, so no two
						// pixels match. A shifted or swapped pixel therefore fails the check; for
						// example, the last pixel, (63, 31), is 0xFCF855.
						sent.setRGB(x, y, x * 4 << 16 | y * 8 << 8 | 0x55);
					}
				}
				// A UYVY frame of the same size first: the picture after it must not reuse its buffer.
				sender.sendVideoFrameYUV(64, 32, new byte[64 * 32 * 2]);
				waitFor("the frame and the observer's notice", () -> {
					sender.sendVideoFrame(sent);
					BufferedImage got = rx.getImage().getBufferedImage();
					// The wait ends only once the last pixel of the image matches, as well as
					// after the observer has been notified.
					return notified.get() && got != null && got.getRGB(63, 31) == sent.getRGB(63, 31);
				});
				BufferedImage got = rx.getImage().getBufferedImage();
				for (int y = 0; y < 32; y++) {
					for (int x = 0; x < 64; x++) {
						assertEquals(sent.getRGB(x, y), got.getRGB(x, y), "pixel " + x + "," + y);
					}
				}
				// Looking the source up again by name gives an equal key, so the pool returns this
				// same receiver.
				assertSame(rx, ndi.getReceiver(ndi.lookupSource(source.getName()), true));
				// setSource takes the url first and then the name.
				rx.setSource(source.getUrl(), source.getName());
				assertEquals(source, rx.getSource());
			} finally {
				rx.close();
			}
		} finally {
			sender.stop();
		}
	}

	@Test
	void destinationRoutesASender() throws Exception {
		NDIDestinationFactory factory = new NDIBackedDestinationFactory();
		NDIDestination destination = factory.getOrCreate("Route Destination", null);
		NDISender sender = new NDISender("Route Sender");
		sender.start();
		try {
			NDISource routed = source("Route Sender");
			destination.setSource(routed.getName());
			// find must return the very object that getOrCreate made, not a new one.
			assertSame(destination, factory.find("Route Destination", null));

			// The receiver connects to the destination's name, not to the sender, so frames reach
			// it only through the routing.
			INDIReceiver rx = ndi.getReceiver(source("Route Destination"), true);
			try {
				rx.addObserver((o, arg) -> {
				});
				waitFor("the routed frame", () -> {
					sender.sendVideoFrame(solid(32, 16, Color.RED));
					BufferedImage got = rx.getImage().getBufferedImage();
					return got != null && near(got.getRGB(5, 5), Color.RED);
				});
				// Exactly one connection is expected: this receiver.
				assertEquals(1, destination.getNumConnections());
				assertEquals(routed.getName(), destination.getSource().getName());

				// After clear the destination has no source name. Blue frames are then sent for
				// half a second, and the last picture must stay red.
				destination.clear();
				assertNull(destination.getSource().getName());
				Thread.sleep(500);
				for (int i = 0; i < 10; i++) {
					sender.sendVideoFrame(solid(32, 16, Color.BLUE));
					Thread.sleep(50);
				}
				assertTrue(near(rx.getImage().getBufferedImage().getRGB(5, 5), Color.RED), "a frame came after clear");
			} finally {
				rx.close();
			}
		} finally {
			destination.close();
			sender.stop();
		}
		// A closed destination is no longer found by the factory.
		assertNull(factory.find("Route Destination", null));
	}

	/**
	 * Starts NDISender as users do, as a java process of its own.
	 */
	private static Process senderProgram(String... args) throws IOException {
		// The child uses this JVM's java binary, class path and jna.library.path, so it loads the
		// same classes and native library.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Djna.library.path=" + System.getProperty("jna.library.path"),
				NDISender.class.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).inheritIO().start();
	}

	@Test
	void senderProgramSendsTheFolderInTurn(@TempDir Path folder) throws Exception {
		// With only the folder as its argument, the program must exit within ten seconds.
		Process idle = senderProgram(folder.toString());
		try {
			assertTrue(idle.waitFor(10, TimeUnit.SECONDS), "still running with one argument");
		} finally {
			idle.destroy();
		}

		// JPEG is lossy, so the colour checks below use near() rather than exact values.
		ImageIO.write(solid(64, 48, Color.RED), "jpg", new File(folder.toFile(), "a.jpg"));
		ImageIO.write(solid(64, 48, Color.BLUE), "jpg", new File(folder.toFile(), "b.jpg"));
		// With "200" as a second argument the program keeps running, and it is found as "Test
		// Sender".
		Process program = senderProgram(folder.toString(), "200");
		try {
			INDIReceiver rx = ndi.getReceiver(source("Test Sender"), true);
			try {
				boolean[] seen = new boolean[2];
				// Every notice checks the centre pixel. Each flag stays set once its colour has
				// been seen, so the wait ends after both pictures have been shown in any order.
				rx.addObserver((o, arg) -> {
					BufferedImage got = rx.getImage().getBufferedImage();
					seen[0] |= got != null && near(got.getRGB(32, 24), Color.RED);
					seen[1] |= got != null && near(got.getRGB(32, 24), Color.BLUE);
				});
				waitFor("both pictures", () -> seen[0] && seen[1]);
			} finally {
				rx.close();
			}
		} finally {
			program.destroy();
			// Waiting for the process to end makes sure it has stopped before the next test runs.
			program.waitFor();
		}
	}
}
