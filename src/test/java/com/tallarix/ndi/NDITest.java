package com.tallarix.ndi;

import static com.tallarix.ndi.TestSupport.near;
import static com.tallarix.ndi.TestSupport.solid;
import static com.tallarix.ndi.TestSupport.source;
import static com.tallarix.ndi.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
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
			NDISource found = Arrays.stream(ndi.findNDISources(300))
					.filter(s -> s.getName().endsWith(" (Discovery Sender)")).findFirst().orElseThrow();
			assertTrue(new NDIBackedSourceProvider().findSources(0).contains(found));
			assertEquals(found, ndi.lookupSource(found.getName()));
			assertNull(ndi.lookupSource("No Such Source"));
		} finally {
			sender.stop();
		}
	}

	@Test
	void sentPixelsReachAPooledReceiver() throws Exception {
		NDISender sender = new NDISender("Standard Sender");
		sender.start();
		NDISource source = source("Standard Sender");
		INDIReceiver rx = ndi.getReceiver(source, true);
		AtomicBoolean notified = new AtomicBoolean();
		rx.addObserver((o, arg) -> notified.set(true));
		BufferedImage sent = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 64; x++) {
				sent.setRGB(x, y, x * 4 << 16 | y * 8 << 8 | 0x55);
			}
		}
		waitFor("the frame and the observer's notice", () -> {
			sender.sendVideoFrame(sent);
			return notified.get() && rx.getImage().getBufferedImage() != null;
		});
		BufferedImage got = rx.getImage().getBufferedImage();
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 64; x++) {
				assertEquals(sent.getRGB(x, y), got.getRGB(x, y), "pixel " + x + "," + y);
			}
		}
		assertSame(rx, ndi.getReceiver(ndi.lookupSource(source.getName()), true));
		rx.close();
		sender.stop();
	}

	@Test
	void destinationRoutesASender() throws Exception {
		NDIDestinationFactory factory = new NDIBackedDestinationFactory();
		NDIDestination destination = factory.getOrCreate("Route Destination", null);
		NDISender sender = new NDISender("Route Sender");
		sender.start();
		NDISource routed = source("Route Sender");
		destination.setSource(routed.getName());
		assertSame(destination, factory.find("Route Destination", null));

		INDIReceiver rx = ndi.getReceiver(source("Route Destination"), true);
		rx.addObserver((o, arg) -> {
		});
		waitFor("the routed frame", () -> {
			sender.sendVideoFrame(solid(32, 16, Color.RED));
			BufferedImage got = rx.getImage().getBufferedImage();
			return got != null && near(got.getRGB(5, 5), Color.RED);
		});
		assertEquals(1, destination.getNumConnections());
		assertEquals(routed.getName(), destination.getSource().getName());

		destination.clear();
		assertNull(destination.getSource().getName());
		Thread.sleep(500);
		for (int i = 0; i < 10; i++) {
			sender.sendVideoFrame(solid(32, 16, Color.BLUE));
			Thread.sleep(50);
		}
		assertTrue(near(rx.getImage().getBufferedImage().getRGB(5, 5), Color.RED), "a frame came after clear");

		destination.close();
		assertNull(factory.find("Route Destination", null));
		rx.close();
		sender.stop();
	}

	@Test
	void senderProgramSendsTheFolderInTurn(@TempDir Path folder) throws Exception {
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> NDISender.main(new String[] { folder.toString() }));

		ImageIO.write(solid(64, 48, Color.RED), "jpg", new File(folder.toFile(), "a.jpg"));
		ImageIO.write(solid(64, 48, Color.BLUE), "jpg", new File(folder.toFile(), "b.jpg"));
		Thread program = new Thread(() -> NDISender.main(new String[] { folder.toString(), "200" }));
		program.setDaemon(true);
		program.start();
		INDIReceiver rx = ndi.getReceiver(source("Test Sender"), true);
		boolean[] seen = new boolean[2];
		rx.addObserver((o, arg) -> {
			BufferedImage got = rx.getImage().getBufferedImage();
			seen[0] |= got != null && near(got.getRGB(32, 24), Color.RED);
			seen[1] |= got != null && near(got.getRGB(32, 24), Color.BLUE);
		});
		waitFor("both pictures", () -> seen[0] && seen[1]);
		rx.close();
	}
}
