package com.tallarix.ndi;

import com.tallarix.ndi.enhanced.NDIReceiverEnhanced;
import com.tallarix.ndi.internal.wrapper.NDIFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide entry point holding one shared finder, pooled receivers and destinations, and a
 * watchdog for enhanced receivers.
 */
public class NDI {

	private NDIFinder finder;
	// Singleton instance exposed for convenience with static helper methods
	public static final NDI instance = new NDI();

	// Watchdog period: how often we check enhanced receivers for stalled capture threads
	private static final long WATCHDOG_PERIOD_MS = 1000;
	// Watchdog stuck threshold: how long a capture may block before it is unblocked
	private static final long WATCHDOG_STUCK_MS = 4000;
	// Watchdog thread lifecycle helpers (start lazily when enhanced receivers exist)
	private Thread watchdogThread;
	private volatile boolean watchdogRunning = false;

	public static NDI getNDI() {
		return instance;
	}

	public static void destroyNDI() {
		/**
		 * Convenience helper to destroy resources on NDI instance and then the
		 * NDIFactory. An easy-to-reference hook for all NDI resources to be
		 * destroyed.
		 */
		instance.close();
		// Runs after instance.close() because closing the finder still calls into the native
		// library.
		NDIFactory.destroyNDI();
	}

	/**
	 * Each pooled receiver's close uses remove(key, this), so a newer receiver for the same source
	 * is not evicted.
	 */
	final Map<NDISource, INDIReceiver> rxMap = new HashMap<NDISource, INDIReceiver>();
	// Enhanced receivers keyed by NDISource, kept separate from the default pool. Synchronized, as
	// the watchdog thread copies it while receivers are created and closed.
	private final Map<NDISource, NDIReceiverEnhanced> rxMapEnhanced = Collections.synchronizedMap(new HashMap<NDISource, NDIReceiverEnhanced>());
	private final Map<String, NDIDestination> destinations = new HashMap<String, NDIDestination>();
	// slf4j logger for this instance
	private static final Logger log = LoggerFactory.getLogger(NDI.class);

	private NDI() {
	}

	public synchronized void close() {
		// Stop watchdog if running, then existing finder close behavior
		stopWatchdog();
		if (finder != null) {
			finder.close();
			// The next search creates a new finder.
			finder = null;
		}
		// The pooled receivers and destinations are closed too, as the library is destroyed next.
		for (INDIReceiver rx : rxMap.values().toArray(new INDIReceiver[0])) {
			rx.close();
		}
		for (NDIReceiverEnhanced rx : rxMapEnhanced.values().toArray(new NDIReceiverEnhanced[0])) {
			// Its source is closed at once, as close on the EDT finishes on a thread of its own.
			rx.closeCurrentSource();
			rx.close();
		}
		for (NDIDestination destination : destinations.values().toArray(new NDIDestination[0])) {
			destination.close();
		}
	}

	/**
	 * Returns null for a null name or no match. The zero timeout means only sources the shared
	 * finder already knows about are seen.
	 */
	public synchronized NDISource lookupSource(String name) {
		if (name == null) {
			return null;
		}
		NDISource sources[] = findNDISources();
		if (sources == null) {
			return null;
		}
		for (NDISource s : sources) {
			if (name.equals(s.getName())) {
				return s;
			}
		}
		return null;
	}

	public synchronized NDISource[] findNDISources() {
		return findNDISources(0);
	}

	public synchronized NDISource[] findNDISources(int timeout) {
		return findNDISources(null, timeout);
	}

	public synchronized NDISource[] findNDISources(String[] extraIps,
			int timeout) {
		if (finder == null) {
			// Created with leaveFinderOpen so the same native finder is reused across calls.
			finder = new NDIFinder(true);
		}
		return finder.findNDISources(extraIps, timeout);
	}

	public INDIReceiver getReceiver(NDISource source, boolean highQuality)
			throws IOException {
		return getReceiver(source, highQuality, false);
	}

	public INDIReceiver getReceiver(NDISource source, boolean highQuality, boolean enhanced)
			throws IOException {
		if (enhanced) {
			NDIReceiverEnhanced rx = rxMapEnhanced.get(source);
			if (rx == null) {
				rx = new NDIReceiverEnhanced(source, highQuality) {

					@Override
					public void close() {
						// Removed first so the idle check below sees this receiver gone and can
						// stop the watchdog.
						rxMapEnhanced.remove(source, this);
						// Ensure watchdog thread lifecycle follows enhanced receiver presence
						stopWatchdogIfIdle();
						super.close();
					}

				};
				rxMapEnhanced.put(source, rx);
				// start watchdog lazily when an enhanced receiver is created
				ensureWatchdogRunning();
			}
			return rx;
		} else {
			// An exception from computeIfAbsent stores no entry, so after a construction failure
			// the caller gets the IOException and the next call tries again.
			try {
			return rxMap.computeIfAbsent(source, s -> {
				try {
					return new NDIReceiver(s, highQuality) {

						@Override
						public void close() {
							rxMap.remove(s, this);
							super.close();
						}

					};
				} catch (IOException e) {
					log.error("Error creating NDIReceiver for source: {}", s.getName(), e);
					throw new UncheckedIOException(e);
				}
			});
			} catch (UncheckedIOException e) {
				throw e.getCause();
			}
		}
	}

	public synchronized NDIDestination getDestination(String name, String groups,
			boolean create) {
		NDIDestination destination = null;
		// Key is plain concatenation, and a null groups adds the text "null", e.g. ("Out", null)
		// keys as "Outnull".
		String id = name + groups;
		destination = destinations.get(id);
		if (destination == null && create) {

			synchronized (this) {
				destination = new NDIDestination(name, groups) {

					@Override
					public void close() {
						destinations.remove(id, this);
						super.close();
					}

				};
				destinations.put(id, destination);
			}

		}
		return destination;
	}

	/* Enhanced-receiver watchdog helpers */

	private synchronized void ensureWatchdogRunning()
	{
		// If thread already running, nothing to do
		if (watchdogThread != null && watchdogThread.isAlive())
		{
			return;
		}
		// Only start if there are enhanced receivers to monitor
		if (rxMapEnhanced.isEmpty())
		{
			return;
		}
		// A restart works after the previous thread ended on its own, because isAlive is checked
		// rather than only the field.
		watchdogRunning = true;
		watchdogThread = new Thread(this::runWatchdogLoop, "NDI-Enhanced-Receiver-Watchdog");
		// Daemon so the watchdog never keeps the JVM alive.
		watchdogThread.setDaemon(true);
		watchdogThread.setPriority(Thread.MIN_PRIORITY);
		watchdogThread.start();
		log.info("NDI enhanced receiver watchdog started");
	}

	private void runWatchdogLoop()
	{
		while (watchdogRunning)
		{
			NDIReceiverEnhanced[] snapshot = null;
			synchronized (this)
			{
				if (rxMapEnhanced.isEmpty())
				{
					// No more enhanced receivers — let the watchdog thread stop (will be restarted when needed)
					watchdogRunning = false;
				}
				else
				{
					// Copied under the lock, then unblocked outside it so slow receivers do not
					// hold the monitor used by lookupSource and the other synchronized methods.
					snapshot = rxMapEnhanced.values().toArray(new NDIReceiverEnhanced[0]);
				}
			}
			if (snapshot != null)
			{
				for (NDIReceiverEnhanced rx : snapshot)
				{
					// A failing receiver is logged and the rest are still checked.
					try
					{
						rx.watchdogUnblockIfCaptureStuck(WATCHDOG_STUCK_MS);
					}
					catch (Exception e)
					{
						log.warn("NDI watchdog encountered an error", e);
					}
				}
			}
			try
			{
				Thread.sleep(WATCHDOG_PERIOD_MS);
			}
			catch (InterruptedException ie)
			{
				// An interrupt from stopWatchdog ends the loop at once instead of after the next
				// period.
				Thread.currentThread().interrupt();
				break;
			}
		}
		log.info("NDI enhanced receiver watchdog stopped");
	}

	private synchronized void stopWatchdogIfIdle()
	{
		if (!rxMapEnhanced.isEmpty())
		{
			return;
		}
		stopWatchdog();
	}

	private synchronized void stopWatchdog()
	{
		if (watchdogThread != null)
		{
			watchdogRunning = false;
			try
			{
				watchdogThread.interrupt();
			}
			catch (Exception e)
			{
				log.warn("Error stopping NDI watchdog thread", e);
			}
			watchdogThread = null;
		}
	}

}
