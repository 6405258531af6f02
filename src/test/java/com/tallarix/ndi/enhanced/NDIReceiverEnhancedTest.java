package com.tallarix.ndi.enhanced;

import static com.tallarix.ndi.TestSupport.near;
import static com.tallarix.ndi.TestSupport.solid;
import static com.tallarix.ndi.TestSupport.source;
import static com.tallarix.ndi.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.ndi.NDI;
import com.tallarix.ndi.NDISender;
import com.tallarix.ndi.NDISource;
import com.tallarix.ndi.enhanced.image.NDIImageEnhanced;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class NDIReceiverEnhancedTest {

	@Test
	void sentPixelsReachAnEnhancedReceiver() throws Exception {
		NDISender sender = new NDISender("Enhanced Sender");
		sender.start();
		NDISource source = source("Enhanced Sender");
		NDIReceiverEnhanced rx = (NDIReceiverEnhanced) NDI.getNDI().getReceiver(source, true, true);
		long connected = rx.getLastReceiveTime();
		// So that a frame's receive time differs from the time of connecting.
		Thread.sleep(10);
		AtomicBoolean notified = new AtomicBoolean();
		rx.addObserver((o, arg) -> notified.set(true));
		waitFor("the frame and the observer's notice", () -> {
			sender.sendVideoFrame(solid(48, 32, Color.GREEN));
			BufferedImage got = rx.getImage().getBufferedImage();
			return notified.get() && got != null && near(got.getRGB(40, 30), Color.GREEN);
		});
		assertTrue(rx.getImage() instanceof NDIImageEnhanced);
		// A live receiver is not stale: its last receive time follows the frames.
		assertTrue(rx.getLastReceiveTime() > connected);
		assertSame(rx, NDI.getNDI().getReceiver(NDI.getNDI().lookupSource(source.getName()), true, true));
		rx.close();
		sender.stop();
	}

	@Test
	void watchdogRecyclesAStuckCapture() throws Exception {
		NDISender sender = new NDISender("Watchdog Sender");
		sender.start();
		NDIReceiverEnhanced rx = (NDIReceiverEnhanced) NDI.getNDI().getReceiver(source("Watchdog Sender"), true, true);
		rx.addObserver((o, arg) -> {
		});
		// Nothing is sent, so the receive loop waits in the native capture.
		waitFor("a capture stuck past 100 ms", () -> rx.watchdogUnblockIfCaptureStuck(100));
		// The stuck capture returned at once and the next one runs on a new receiver.
		Thread.sleep(30);
		assertFalse(rx.watchdogUnblockIfCaptureStuck(100));
		waitFor("a frame on the new receiver", () -> {
			sender.sendVideoFrame(solid(16, 16, Color.BLUE));
			BufferedImage got = rx.getImage().getBufferedImage();
			return got != null && near(got.getRGB(8, 8), Color.BLUE);
		});
		rx.close();
		sender.stop();
	}
}
