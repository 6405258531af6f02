package com.tallarix.ndi.enhanced;

import com.tallarix.ndi.INDIImage;
import com.tallarix.ndi.INDIReceiver;
import com.tallarix.ndi.NDISource;
import com.tallarix.ndi.TallyState;
import com.tallarix.ndi.enhanced.audio.AudioPacket;
import com.tallarix.ndi.enhanced.audio.NDIAudioRXHelperEnhanced;
import com.tallarix.ndi.enhanced.impl.CaptureServiceImpl;
import com.tallarix.ndi.enhanced.impl.FrameProcessorImpl;
import com.tallarix.ndi.enhanced.impl.RxThreadManagerImpl;
import com.tallarix.ndi.enhanced.impl.WatchdogServiceImpl;
import com.tallarix.ndi.internal.wrapper.NDIFactory;
import com.tallarix.ndi.internal.wrapper.NDIInterface;
import com.tallarix.ndi.internal.wrapper.structs.C_NDIlib_frame_type_e;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.SwingUtilities;

/**
 * The NDIReceiverEnhanced provides a way to access audio as well as video.
 *
 */
public class NDIReceiverEnhanced extends Observable implements INDIReceiver {

	private final SourceManager sourceManager;
	private final CaptureService captureService;
	private final FrameProcessor frameProcessor;
	private final NDIAudioRXHelperEnhanced audioHelper;
	private final ObserverNotifier observerNotifier;
	private final RxThreadManager rxThreadManager;
	private final WatchdogService watchdogService;
	private final NDIInterface ndi;
	/**
	 * Milliseconds since epoch. It is reset when a source is set and on each video frame, and drives
	 * the TOO_LONG repaint check. It is volatile because the RX thread reads it.
	 */
	private volatile long lastRXTime = 0;

	/**
	 * Volatile because doClose may run on its own close thread while the RX loop reads this flag.
	 */
	private volatile boolean closed = false;
	private volatile boolean outputMetadata = false;

	/**
	 * How long before it's worth doing a repaint if we haven't received any video,
	 * in milliseconds.
	 */
	public static final long TOO_LONG = 1000;

	/**
	 * Construct an NDIReceiverEnhanced with no source.
	 */
	public NDIReceiverEnhanced() {
		this.ndi = NDIFactory.getNDI();
		this.sourceManager = new SourceManager();
		this.captureService = new CaptureServiceImpl(sourceManager, ndi);
		this.frameProcessor = new FrameProcessorImpl(ndi, sourceManager, () -> outputMetadata);
		this.audioHelper = new NDIAudioRXHelperEnhanced();
		this.observerNotifier = new ObserverNotifier();
		this.watchdogService = new WatchdogServiceImpl(sourceManager, captureService);
		// The RX thread runs runRx, which loops until observers, thread or receiver go away.
		this.rxThreadManager = new RxThreadManagerImpl(this::runRx);
	}

	/**
	 * Construct an NDIReceiverEnhanced with the given settings.
	 *
	 * @param source       An {@link com.tallarix.ndi.NDISource NDISource} to
	 *                     receive from.
	 * @param highQuality  Whether the receiver requests the highest bandwidth.
	 * @throws IOException if the receiver cannot be created.
	 */
	public NDIReceiverEnhanced(NDISource source, boolean highQuality) throws IOException {
		// this() must run first so sourceManager exists. Quality is set before setSource because
		// bandwidth is read when the native receiver is created.
		this();
		sourceManager.setHighQuality(highQuality);
		setSource(source);
	}

	/**
	 * Return if this is the enhanced NDI receiver.
	 * 
	 * @return true as this is enhanced.
	 */
	public boolean isEnhanced() {
		return true;
	}

	/**
	 * Return the last time we received a frame.
	 * @return Milliseconds since epoch since we last received a frame.
	 */
	public long getLastReceiveTime() {
		return lastRXTime;
	}

	/**
	 * Return if this receiver is in high quality mode.
	 * 
	 * @return True if it's in high quality mode.
	 */
	public boolean isHighQuality() {
		return sourceManager.isHighQuality();
	}

	/**
	 * Set whether this receiver is in high quality mode.
	 * 
	 * @param value Set whether this is high quality or not.
	 */
	public void setHighQuality(boolean value) {
		sourceManager.setHighQuality(value);
	}

	/**
	 * Close the currently-connected source, but keep this receiver ready to receive
	 * a new source.
	 */
	public void closeCurrentSource() {
		sourceManager.closeCurrentSource();
		// Audio buffering stops together with the source.
		audioHelper.shutdown();
	}

	/**
	 * Destroy the receiver and stop receiving.
	 */
	public void close() {
		// Heavy cleanup off EDT to avoid UI stalls
		if (SwingUtilities.isEventDispatchThread()) {
			// On the EDT the close runs on a daemon thread, so this returns before shutdown
			// finishes and the thread never keeps the JVM alive.
			Thread t = new Thread(this::doClose, "NDIReceiverEnhanced-close");
			t.setDaemon(true);
			t.start();
			return;
		}
		doClose();
	}

	/**
	 * Set to a new source using the given URL.
	 * @param url  The source URL
	 * @param name Source name.
	 * @throws IOException if the source cannot be set.
	 */
	public void setSource(String url, String name) throws IOException {
		setSource(new NDISource(name, url));
	}

	/**
	 * Set a new source on this NDIReceiver.
	 * @param name  New source to connect to.
	 * @throws IOException if the source can't be instantiated.
	 */
	public void setSource(String name) throws IOException {
		setSource(new NDISource(name));
	}

	/**
	 * Set a new source on this NDIReceiverEnhanced.
	 *
	 * @param  source New source to connect to.
	 * @throws IOException if the source can't be instantiated.
	 */
	public void setSource(NDISource source) throws IOException {
		sourceManager.setSource(source);
		// Restarts the TOO_LONG clock from the moment of connecting.
		lastRXTime = System.currentTimeMillis();
	}

	/**
	 * Return the current source this receiver is connected to.
	 * 
	 * @return null if there is no source and it's not connected.
	 */
	public NDISource getSource() {
		return sourceManager.getSource();
	}

	/**
	 * Enable or disable audio reception for this receiver.
	 * 
	 * @param audioOn True if it should receive audio.
	 */
	public void setAudioRx(boolean audioOn) {
		audioHelper.setAudioRx(audioOn);
	}

	/**
	 * Return if this is receiving audio.
	 * 
	 * @return True if it's receiving audio.
	 */
	public boolean isAudioRx() {
		return audioHelper.isAudioRx();
	}

	/**
	 * Set the tally state of what this receiver is connected to.
	 * 
	 * @param state Preview, Program, or Both
	 */
	public void setSourceTally(TallyState state) {
		sourceManager.setSourceTally(state);
	}

	/**
	 * Get embedded configuration HTML for this camera.
	 * @return URL for this HTML if it exists.
	 */
	public String getConfigURL() {
		return sourceManager.getConfigURL();
	}

	/**
	 * Get the current {@link com.tallarix.ndi.INDIImage INDIImage} for rendering.
	 * @return the current {@link com.tallarix.ndi.INDIImage INDIImage}
	 */
	public INDIImage getImage() {
		return frameProcessor.getImage();
	}

	/**
	 * Set whether this receiver should output metadata.
	 * @param outputMetadata A new value.
	 */
	public void setOutputMetadata(boolean outputMetadata) {
		this.outputMetadata = outputMetadata;
	}

	/**
	 * Read a single frame from the receiver.
	 *
	 * @param timeoutMs milliseconds to wait.
	 * @return The current image.
	 *
	 */
	public INDIImage readFromStream(int timeoutMs) {
		boolean gotVideo = false;
		AudioPacket firstAudio = null; // used if audio RX is enabled

		// Blocks for up to timeoutMs waiting for any frame type.
		CaptureBuffers bufs = captureService.captureOnce(timeoutMs);
		int frameType = bufs.getFrameType();
		// The finally releases the native frame even if handling or audio extraction throws.
		try {
			gotVideo = frameProcessor.handleCapturedFrame(frameType, bufs);
			firstAudio = frameProcessor.extractAudioIfPresent(frameType, bufs);
		} finally {
			frameProcessor.freeCapturedFrame(frameType, bufs);
		}

		// Ensure any audio captured in this first frame is buffered now
		if (firstAudio != null) {
			audioHelper.offer(firstAudio.getPlanarSamples(), firstAudio.getNumSamples(),
					firstAudio.getNumChannels(), firstAudio.getSampleRate());
		}

		// With audio on, extra queued frames are pulled now so audio does not lag behind one frame
		// per call.
		if (audioHelper.isAudioRx()) {
			drainPendingFramesNonBlocking(3, 3);
		}

		if (gotVideo) {
			lastRXTime = System.currentTimeMillis();
		}
		// Notify observer if video was received or too much time has elapsed
		observerNotifier.notifyIfNeeded(gotVideo, lastRXTime, TOO_LONG);

		// Always return the current image
		return getImage();
	}

	/**
	 * To be called after every frame capture to see if NDIlib_recv_capture_v3 is
	 * stuck/blocked. If it has been longer than maxBlockMillis since we last
	 * received a frame, attempt to break the block.
	 *
	 * @param maxBlockMillis Maximum time to wait without receiving a frame.
	 * @return true if watchdog actually did something.
	 */
	public boolean watchdogUnblockIfCaptureStuck(long maxBlockMillis) {
		return watchdogService.watchdogUnblockIfCaptureStuck(maxBlockMillis);
	}

	// Non-blocking drain of additional pending frames, bounded by count and time.
	private void drainPendingFramesNonBlocking(int maxIterations, long maxBudgetMillis) {
		final long startMs = System.currentTimeMillis();
		int iterations = 0;
		// Bounded by both limits. With (3, 3), at most 3 frames or 3 ms are drained. It stops at
		// the first empty poll or video frame.
		while (iterations < maxIterations && (System.currentTimeMillis() - startMs) < maxBudgetMillis) {
			int action = processFrame();
			if (action == Action.NO_FRAME || action == Action.VIDEO) {
				break;
			}
			iterations++;
		}
	}

	/**
	 * Zero-timeout capture. Returns NO_FRAME when there is no receiver or nothing was captured,
	 * VIDEO if video was handled, otherwise OTHER.
	 */
	private int processFrame() {
		// The receiver is null after closeCurrentSource, so nothing is captured then.
		if (sourceManager.getReceiverPointer() == null)
			return Action.NO_FRAME;

		CaptureBuffers bufs = captureService.captureOnce(0);
		int frameType = bufs.getFrameType();
		boolean gotSomething = frameType == C_NDIlib_frame_type_e.NDIlib_frame_type_video
				|| frameType == C_NDIlib_frame_type_e.NDIlib_frame_type_audio
				|| frameType == C_NDIlib_frame_type_e.NDIlib_frame_type_metadata;
		if (!gotSomething)
			return Action.NO_FRAME;

		boolean gotVideo = frameProcessor.handleCapturedFrame(frameType, bufs);
		AudioPacket packet = frameProcessor.extractAudioIfPresent(frameType, bufs);
		frameProcessor.freeCapturedFrame(frameType, bufs);

		if (packet != null) {
			audioHelper.offer(packet.getPlanarSamples(), packet.getNumSamples(),
					packet.getNumChannels(), packet.getSampleRate());
		}

		return gotVideo ? Action.VIDEO : Action.OTHER;
	}

	private void runRx() {
		// Exit conditions: no observers, thread no longer considered running, or closed
		while ((observerNotifier.countObservers() > 0) &&
				rxThreadManager.isRxThreadAlive() &&
				!closed) {
			// Progress is judged by a change in lastRXTime. When it has not changed, a 2 ms sleep
			// keeps the loop from spinning.
			final long before = getLastReceiveTime();
			// Wait up to 1000ms for a frame
			readFromStream(1000);
			boolean progressed = getLastReceiveTime() != before;
			if (!progressed) {
				// Small backoff to avoid hot spinning when no frames are available
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					// Keeps the interrupt status and leaves the loop, so an interrupt ends the RX
					// thread.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}

	/**
	 * Adds an observer that will be notified when a new video frame is received.
	 */
	public synchronized void addObserver(Observer o) {
		// Observers go to observerNotifier, not this Observable's own list; runRx counts them
		// there.
		observerNotifier.addObserver(o);
		rxThreadManager.startRxThread();
	}

	/**
	 * Removes an observer.
	 */
	public synchronized void deleteObserver(Observer o) {
		observerNotifier.deleteObserver(o);
		// Removing the last observer closes the whole receiver, not only the current source.
		if (observerNotifier.countObservers() == 0)
			close();
	}

	/**
	 * closed is set first so the RX loop condition fails before the source and audio are torn
	 * down.
	 */
	private void doClose() {
		// Stop background RX thread owned by this receiver
		closed = true;
		// First, signal other components to stop producing/consuming
		closeCurrentSource();
		audioHelper.shutdown();
		rxThreadManager.stopRxThread();
	}

	/**
	 * Return codes of processFrame; NO_FRAME and VIDEO end the drain loop.
	 */
	private static final class Action {
		static final int NO_FRAME = 0;
		static final int VIDEO = 1;
		static final int OTHER = 2;
	}

}
