package com.tallarix.ndi.enhanced;

import static com.tallarix.ndi.TestSupport.near;
import static com.tallarix.ndi.TestSupport.solid;
import static com.tallarix.ndi.TestSupport.source;
import static com.tallarix.ndi.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.ndi.NDI;
import com.tallarix.ndi.NDISender;
import com.tallarix.ndi.NDISource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class NDIReceiverEnhancedTest {

	@Test
	void sentPixelsReachAnEnhancedReceiver() throws Exception {
		NDISender sender = new NDISender("Enhanced Sender");
		sender.start();
		try {
			NDISource source = source("Enhanced Sender");
			NDIReceiverEnhanced rx = (NDIReceiverEnhanced) NDI.getNDI().getReceiver(source, true, true);
			try {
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
				// A live receiver is not stale: its last receive time follows the frames.
				assertTrue(rx.getLastReceiveTime() > connected);
				assertSame(rx, NDI.getNDI().getReceiver(NDI.getNDI().lookupSource(source.getName()), true, true));
			} finally {
				rx.close();
			}
		} finally {
			sender.stop();
		}
	}

	@Test
	void watchdogRecyclesAStuckCapture() throws Exception {
		NDISender sender = new NDISender("Watchdog Sender");
		sender.start();
		try {
			NDIReceiverEnhanced rx = (NDIReceiverEnhanced) NDI.getNDI().getReceiver(source("Watchdog Sender"), true, true);
			try {
				rx.addObserver((o, arg) -> {
				});
				// Nothing is sent, so the receive loop waits in the native capture (for up to 1000 ms).
				waitFor("a capture stuck past 100 ms", () -> rx.watchdogUnblockIfCaptureStuck(100));
				long recycled = System.currentTimeMillis();
				// The stuck capture returns at once and the next one runs on a new receiver.
				waitFor("a capture that is not stuck", () -> !rx.watchdogUnblockIfCaptureStuck(100));
				assertTrue(System.currentTimeMillis() - recycled < 500, "the stuck capture was not unblocked");
				waitFor("a frame on the new receiver", () -> {
					sender.sendVideoFrame(solid(16, 16, Color.BLUE));
					BufferedImage got = rx.getImage().getBufferedImage();
					return got != null && near(got.getRGB(8, 8), Color.BLUE);
				});
			} finally {
				rx.close();
			}
		} finally {
			sender.stop();
		}
	}
}
