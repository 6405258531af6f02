package com.tallarix.ndi.panels;

import com.tallarix.ndi.INDIImage;
import com.tallarix.ndi.INDIReceiver;
import com.tallarix.ndi.NDI;
import com.tallarix.ndi.NDISource;
import com.tallarix.ndi.TallyState;
import com.tallarix.ndi.renderutil.CacheDecider;
import com.tallarix.ndi.renderutil.DrawingUtils;
import com.tallarix.ndi.renderutil.FPSMeter;
import com.tallarix.ndi.renderutil.FramePicker;
import com.tallarix.ndi.renderutil.LayoutPlanner;
import com.tallarix.ndi.renderutil.NDIDraw;
import com.tallarix.ndi.renderutil.VolatileSurface;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * Heavyweight AWT NDI panel using a Canvas and a BufferStrategy.
 *
 * Features:
 * - HQ vs Fast scaling path, with a shared cached image when available.
 * - Optional window (ROI) and fill mode.
 * - Optional overlays (source name, timecode, image size, FPS).
 * - Tally state propagation when a source is assigned.
 * - Synchronous frame rendering on Receiver frame callback.
 */
public class NDICanvas extends Canvas implements INDIPanel, Observer
{
	private static final long	serialVersionUID	= 1L;

	// Buffer strategy for custom rendering
	private volatile BufferStrategy bufferStrategy;
	/**
	 * Set in addNotify and cleared in removeNotify and close; renderOnce does nothing while it is
	 * false.
	 */
	private volatile boolean running;	

	private INDIReceiver ndiReceiver;

	private INDIImage ndiImage;

	private boolean highQuality = false;

	private boolean enhanced = false;

	private boolean showName = false;

	private boolean showTimecode = false;

	private boolean showImageSize = false;

	private boolean showSrc = false;

	private boolean audioRx = false;

	private String fill;

	private Rectangle window;

	private Dimension normalizedDim;

    private TallyState tallyState;

	/**
	 * Read once per instance; only the exact string "true" turns on the FPS overlay.
	 */
	private final boolean fpsDebug = "true".equals(System.getProperty("ndi.debug"));

	private int imgW, imgH;

	/** Volatile offscreen scaler */
	private final VolatileSurface vSurf = new VolatileSurface(this, Transparency.OPAQUE);

	// Stats
	private final FPSMeter fpsRx = new FPSMeter(); // receive FPS ~ update() arrivals
	private final FPSMeter fpsPaint = new FPSMeter(); // paint FPS ~ rendered frames

	public NDICanvas()
	{
		super();
		setBackground(Color.BLACK);
		// Important for a custom-rendered heavyweight
		setIgnoreRepaint(true);
	}

	public NDICanvas(NDISource sourceToUse, TallyState tallyState, boolean highQuality, boolean audioRx, boolean enhanced)
	{
		super();
		setBackground(Color.BLACK);
		// Important for a custom-rendered heavyweight
		setIgnoreRepaint(true);
		// The quality and enhanced flags must be set before setSource, because setSource reads
		// them to open the receiver. Tally and audio are only stored here, then pushed to the
		// receiver by setReceiver.
		setHighQuality(highQuality);
		setTallyState(tallyState);
		setAudioRx(audioRx);
		setEnhanced(enhanced);
		try
		{
			this.setSource(sourceToUse);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Retrieves the names of available NDI sources.
	 *
	 * @return an array of source names
	 */
	@Override
	public String[] getNDISourceNames()
	{
        NDISource[] arr = getNDISources();
        // A null result from the finder becomes an empty array, never null.
        if (arr == null) return new String[0];
        String[] out = new String[arr.length];
        for (int i = 0; i < arr.length; i++) out[i] = arr[i].getName();
        return out;
	}

	/**
	 * Retrieves the available NDI sources.
	 *
	 * @return an array of NDISource objects
	 */
	@Override
	public NDISource[] getNDISources()
	{
		return NDI.getNDI().findNDISources(0);
	}

	/**
	 * Checks if high quality mode is enabled.
	 *
	 * @return true if high quality is enabled, false otherwise
	 */
	public boolean isHighQuality()
	{
		return highQuality;
	}

	/**
	 * Sets the high quality mode.
	 *
	 * @param highQuality true to enable high quality, false otherwise
	 */
	public void setHighQuality(boolean highQuality)
	{
		// Only stores the flag; an existing receiver keeps its quality until the source is set
		// again.
		this.highQuality = highQuality;
	}

	/**
	 * Checks if enhanced mode is enabled.
	 *
	 * @return true if enhanced mode is enabled, false otherwise
	 */
	public boolean isEnhanced()
	{
		return enhanced;
	}

	/**
	 * Sets the enhanced mode.
	 *
	 * @param enhanced true to enable enhanced mode, false otherwise
	 */
	public void setEnhanced(boolean enhanced)
	{
		this.enhanced = enhanced;

		// Changing the enhanced flag reopens the current source so the receiver matches it. With
		// no receiver yet, the flag is only stored.
		if (ndiReceiver != null && this.isEnhanced() != ndiReceiver.isEnhanced())
		{
			try
			{
				this.setSource(this.getSource());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// The previous receiver stays, so the flag goes back to its mode.
				this.enhanced = !enhanced;
			}
		}
	}

	/**
	 * Checks if the source name is shown on the panel.
	 *
	 * @return true if the source name is shown, false otherwise
	 */
	public boolean isShowName()
	{
		return showName;
	}

	/**
	 * Sets whether to show the source name on the panel.
	 *
	 * @param showName true to show the source name, false otherwise
	 */
	public void setShowName(boolean showName)
	{
		this.showName = showName;
	}

	/**
	 * Checks if the timecode is shown on the panel.
	 *
	 * @return true if the timecode is shown, false otherwise
	 */
	public boolean isShowTimecode()
	{
		return showTimecode;
	}

	/**
	 * Sets whether to show the timecode on the panel.
	 *
	 * @param showTimecode true to show the timecode, false otherwise
	 */
	public void setShowTimecode(boolean showTimecode)
	{
		this.showTimecode = showTimecode;
	}

	/**
	 * Checks if the image size is shown on the panel.
	 *
	 * @return true if the image size is shown, false otherwise
	 */
	public boolean isShowImageSize()
	{
		return showImageSize;
	}

	/**
	 * Sets whether to show the image size on the panel.
	 *
	 * @param showImageSize true to show the image size, false otherwise
	 */
	public void setShowImageSize(boolean showImageSize)
	{
		this.showImageSize = showImageSize;
	}

	/**
	 * Gets the width of the image.
	 *
	 * @return the width of the image
	 */
	public int getImageWidth()
	{
		return this.imgW;
	}

	/**
	 * Gets the height of the image.
	 *
	 * @return the height of the image
	 */
	public int getImageHeight()
	{
		return this.imgH;
	}

	/**
	 * Gets the fill mode of the panel.
	 *
	 * @return the fill mode
	 */
	public String getFill()
	{
		return fill;
	}

	/**
	 * Sets the fill mode of the panel.
	 *
	 * @param fill the fill mode to set
	 */
	public void setFill(String fill)
	{
		// Stored in lower case; null stays null.
		this.fill = fill != null ? fill.toLowerCase() : null;
	}

	/**
	 * Checks if the source is shown on the panel.
	 *
	 * @return true if the source is shown, false otherwise
	 */
	public boolean isShowSrc()
	{
		return showSrc;
	}

	/**
	 * Sets whether to show the source on the panel.
	 *
	 * @param showSrc true to show the source, false otherwise
	 */
	public void setShowSrc(boolean showSrc)
	{
		this.showSrc = showSrc;
	}

	/**
	 * Sets the image window.
	 *
	 * @param x     the x-coordinate of the window
	 * @param y     the y-coordinate of the window
	 * @param width the width of the window
	 * @param height the height of the window
	 */
	@Override
	public void setImageWindow(int x, int y, int width, int height)
	{
		setImageWindow(new Rectangle(x, y, width, height));
	}

	/**
	 * Sets the image window.
	 *
	 * @param rect the window rectangle
	 */
	@Override
	public void setImageWindow(Rectangle rect)
	{
		this.window = rect;
		// Redraws at once; this does nothing until the canvas is displayed.
		renderOnce();
	}

	/**
	 * Sets the source.
	 *
	 * @param sourceToUse the source to use
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void setSource(NDISource sourceToUse) throws IOException
	{
		// The receiver is opened with the current high-quality and enhanced flags.
		setReceiver(NDI.getNDI().getReceiver(sourceToUse, this.isHighQuality(), this.isEnhanced()));
	}

	/**
	 * Sets the source.
	 *
	 * @param name    the name of the source
	 * @param url     the url of the source
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void setSource(String name, String url) throws IOException
	{
		setSource(new NDISource(name, url));
	}

	/**
	 * Sets the source.
	 *
	 * @param source the source to use
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void setSource(String source) throws IOException
	{
		setSource(new NDISource(source));
	}

	/**
	 * Gets the configuration URL.
	 *
	 * @return the configuration URL
	 */
	@Override
	public String getConfigURL()
	{
		return ndiReceiver != null ? ndiReceiver.getConfigURL() : null;
	}

	/**
	 * Gets the tally state as a string.
	 *
	 * @return the tally state as a string
	 */
	@Override
	public String getTallyStateAsString()
	{
		return tallyState == null ? "" : tallyState.toString();
	}

	/**
	 * Gets the tally state.
	 *
	 * @return the tally state
	 */
	@Override
	public TallyState getTallyState()
	{
		return tallyState;
	}

	/**
	 * Sets the tally state as a string.
	 *
	 * @param tally the tally state as a string
	 */
	@Override
	public void setTallyStateAsString(String tally)
	{
		try
		{
			// The name must match a TallyState constant exactly; unknown names leave the state
			// unchanged.
			setTallyState(TallyState.valueOf(tally));
		}
		catch (IllegalArgumentException iae)
		{
			// unknown tally names are ignored
		}
	}

	/**
	 * Sets the tally state.
	 *
	 * @param tallyState the tally state
	 */
	@Override
	public void setTallyState(TallyState tallyState)
	{
		this.tallyState = tallyState;

		// A null tally is stored but not sent, so the receiver keeps its previous tally.
		if (ndiReceiver != null && tallyState != null)
		{
			ndiReceiver.setSourceTally(tallyState);
		}
	}

	/**
	 * Gets the source.
	 *
	 * @return the source
	 */
	@Override
	public NDISource getSource()
	{
		return ndiReceiver != null ? ndiReceiver.getSource() : null;
	}

	@Override
	public void setWindowNormalization(int width, int height)
	{
		// The interface default passes 0x0 for a null dimension, so this stores Dimension(0, 0),
		// never null.
		this.normalizedDim = new Dimension(width, height);
	}

	/**
	 * Sets the receiver.
	 *
	 * @param receiver the receiver to use
	 */
	@Override
	public void setReceiver(INDIReceiver receiver)
	{
		// Compared by identity; setting the same receiver again does nothing, not even a redraw.
		if (receiver != this.ndiReceiver)
		{

			if (this.ndiReceiver != null)
			{
				// Detach first so the old receiver no longer drives update on this panel.
				ndiReceiver.deleteObserver(this);
			}

			this.ndiReceiver = receiver;

			if (this.ndiReceiver != null)
			{
				// The image is taken and the audio and tally state pushed before observing, so the
				// first callback sees the configured receiver.
				this.ndiImage = ndiReceiver.getImage();

				this.ndiReceiver.setAudioRx(audioRx);

				if (tallyState != null) this.ndiReceiver.setSourceTally(tallyState);

				ndiReceiver.addObserver(this);
			}
			else
			{
				this.ndiImage = null;
			}

			renderOnce();
		}
	}

	public boolean isValidateRoot()
	{
		return true;
	}

	/**
	 * Updates the NDIPanel with new data.
	 *
	 * @param o   the object that has been updated
	 * @param arg the argument passed to the update method
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		// Count the received frame and render it immediately
		fpsRx.frameEnd();
		// Renders on the thread that notifies, so drawing is synchronous with frame arrival.
		renderOnce();
	}

	public void formatName(String s)
	{
	}
	
	public void formatTimecode(String s)
	{
	}

	@Override
	public void setAudioRx(boolean audioRx)
	{
		this.audioRx = audioRx;

		if (ndiReceiver != null) ndiReceiver.setAudioRx(audioRx);
	}

	@Override
	public boolean isAudioRx()
	{
		return audioRx;
	}

	@Override
	public void close()
	{
		// Cleared first so a render already in progress on another thread bails out at its next
		// check.
		running = false;
		if (ndiReceiver != null)
		{
			ndiReceiver.deleteObserver(this);
		}
		
		BufferStrategy bs = this.bufferStrategy;

		if (bs != null)
		{
			try
			{
				bs.dispose();
			}
			catch (Exception ignored)
			{ /* nothing */ }
			this.bufferStrategy = null;
		}

		vSurf.dispose();
	}

    @Override
    public void addNotify()
    {
        super.addNotify();
 		// Asks for three buffers. If this fails, bufferStrategy stays null and renderOnce never
 		// draws, even though running is set.
 		try { createBufferStrategy(3); this.bufferStrategy = getBufferStrategy(); } catch (Exception ignored) {}
        running = true;
    }

    @Override
    public void removeNotify()
    {
        // Stop rendering and release the buffers before super.removeNotify destroys the peer they
        // belong to.
        running = false;
        BufferStrategy bs = this.bufferStrategy;
        if (bs != null)
        {
 			try { bs.dispose(); } catch (Exception ignored) {}
 			this.bufferStrategy = null;
        }

        vSurf.dispose();
        super.removeNotify();
    }

	// Synchronized: the receiver's thread and the UI thread both render into the same buffers.
	private synchronized void renderOnce()
	{
		try
		{
			// Copied locally so a concurrent close or removeNotify cannot null it mid-frame.
			BufferStrategy bs = this.bufferStrategy;

			if (!running || bs == null) return;

			// Pick frame using common helper
			FramePicker.FramePick pick = FramePicker.pickFrame(ndiImage, ndiReceiver, null);
			BufferedImage src = pick.src;
			if (src == null) return;

			int w = getWidth(), h = getHeight();
			// A canvas with no area has nothing to lay out.
			if (w <= 0 || h <= 0) return;

			// Plan layout and draw
			LayoutPlanner.PlanParameters planParams = new LayoutPlanner.PlanParameters.Builder()
		        .compW(w)
		        .compH(h)
		        .insets(null)
		        .src(src)
		        .window(window)
		        .windowNorm(normalizedDim)
		        .aspect(pick.aspect)
		        .fillMode(fill)
		        .build();
			LayoutPlanner.Layout layout = NDIDraw.plan(planParams);
			if (layout == null) return;
			// These hold the displayed size after layout, not the source frame size.
			this.imgW = layout.dw;
			this.imgH = layout.dh;

			// Counted only after the early returns, so skipped frames do not lower the paint rate.
			fpsPaint.frameBegin();

			// Try shared cache for unchanged frame
			CacheDecider.CacheRequest cacheRequest = new CacheDecider.CacheRequest.Builder()
		        .ndiImage(ndiImage)
		        .gc(getGraphicsConfiguration())
		        .window(window)
		        .dw(layout.dw)
		        .dh(layout.dh)
		        .highQuality(highQuality)
		        .srcW(layout.sw)
		        .srcH(layout.sh)
		        .build();
			// Null means no reusable scaled image, so the source is scaled below.
			VolatileImage shared = NDIDraw.tryAcquireShared(cacheRequest);

			// paint; repeat while the buffer contents are restored or lost
			do
			{
				// The inner loop redraws while the buffer was restored during drawing. The outer
				// loop repeats the whole frame when the buffer was lost after show.
				do
				{
					Graphics2D g = (Graphics2D) bs.getDrawGraphics();
					try
					{
						DrawingUtils.ClearBandsParams clearParams = new DrawingUtils.ClearBandsParams.Builder()
					        .g(g)
					        .bg(Color.BLACK)
					        .dx(layout.dx)
					        .dy(layout.dy)
					        .dw(layout.dw)
					        .dh(layout.dh)
					        .totalW(w)
					        .totalH(h)
					        .build();
						NDIDraw.clearBands(clearParams);

						if (shared != null)
						{
							// Src replaces the destination pixels, including alpha, instead of
							// blending with what the buffer held.
							g.setComposite(AlphaComposite.Src);
							// Under its monitor, so the cache does not render into it meanwhile.
							synchronized (shared)
							{
								g.drawImage(shared, layout.dx, layout.dy, null);
							}
						}
						else
						{
							// When the helper reports a significant downscale at threshold 0.35,
							// the fast path is used even with high quality on.
							boolean effectiveHQ = highQuality && !NDIDraw.significantDownscale(layout.sw, layout.sh, layout.dw, layout.dh, 0.35);
							NDIDraw.drawScaled(g, src, layout, effectiveHQ, vSurf);
						}

						// Overlays are drawn after the image so they appear on top of it.
						DrawingUtils.OverlayOptions overlayOptions = new DrawingUtils.OverlayOptions.Builder()
					        .showName(showName)
					        .showSrc(showSrc)
					        .showTimecode(showTimecode)
					        .showImageSize(showImageSize)
					        .imgW(imgW)
					        .imgH(imgH)
					        .totalW(w)
					        .totalH(h)
					        .ndiImage(ndiImage)
					        .source(getSource())
					        .showLastFPS(fpsDebug)
					        .lastFps(fpsPaint.getLastFps())
					        .rxFps(fpsRx.getLastFps())
					        .build();
						NDIDraw.drawOverlays(g, overlayOptions);
					}
					finally
					{
						// Each graphics object from getDrawGraphics is disposed, even if drawing
						// throws.
						g.dispose();
					}
				}
				while (bs.contentsRestored());

				bs.show();
				// Flush the graphics pipeline
				Toolkit.getDefaultToolkit().sync();
			}
			while (bs.contentsLost());

			// Reached only after a frame was shown. An exception skips it, so frameBegin has no
			// matching end for that frame.
			fpsPaint.frameEnd();

		}
		catch (Exception ignore)
		{
			/* swallow to avoid destabilizing host */ }
	}
}
