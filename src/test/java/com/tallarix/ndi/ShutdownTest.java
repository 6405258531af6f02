package com.tallarix.ndi;

import static com.tallarix.ndi.TestSupport.source;
import static com.tallarix.ndi.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * Closing receivers and shutting the library down. It runs in a JVM of its own (see pom.xml), as
 * NDI.destroyNDI closes every pooled receiver.
 */
class ShutdownTest {

	private static boolean watchdogRunning() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("NDI-Enhanced-Receiver-Watchdog") && t.isAlive());
	}

	@Test
	void closingLeavesThePoolsAndDestroyStopsTheWatchdogUntilALaterUse() throws Exception {
		NDI ndi = NDI.getNDI();
		NDISender sender = new NDISender("Shutdown Sender");
		sender.start();
		INDIReceiver newer = null;
		NDISender later = null;
		try {
			NDISource source = source("Shutdown Sender");
			for (boolean enhanced : new boolean[] { false, true }) {
				INDIReceiver older = ndi.getReceiver(source, true, enhanced);
				assertEquals(enhanced, watchdogRunning());
				older.close();
				waitFor("the watchdog to stop with the last enhanced receiver", () -> !watchdogRunning());
				newer = ndi.getReceiver(source, true, enhanced);
				assertNotSame(older, newer);
				// Closing the older receiver again leaves the newer one in the pool.
				older.close();
				assertSame(newer, ndi.getReceiver(source, true, enhanced));
				assertEquals(enhanced, watchdogRunning());
				if (!enhanced) {
					newer.close();
				}
			}

			NDI.destroyNDI();
			waitFor("the watchdog to stop", () -> !watchdogRunning());
			// A later use starts the library and discovery again.
			later = new NDISender("Later Sender");
			later.start();
			source("Later Sender");
		} finally {
			if (later != null) {
				later.stop();
			}
			if (newer != null) {
				newer.close();
			}
			sender.stop();
		}
	}
}
