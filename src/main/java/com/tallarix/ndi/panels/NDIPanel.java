package com.tallarix.ndi.panels;

import com.tallarix.ndi.INDIImage;
import com.tallarix.ndi.INDIReceiver;
import com.tallarix.ndi.NDI;
import com.tallarix.ndi.NDISource;
import com.tallarix.ndi.TallyState;
import com.tallarix.ndi.renderutil.CacheDecider;
import com.tallarix.ndi.renderutil.FPSMeter;
import com.tallarix.ndi.renderutil.FramePicker;
import com.tallarix.ndi.renderutil.LayoutPlanner;
import com.tallarix.ndi.renderutil.NDIDraw;
import com.tallarix.ndi.renderutil.VolatileSurface;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A Swing component that renders frames from an NDI source and optionally
 * displays text labels such as source name, timecode, and image size.
 *
 * <p>The panel can:</p>
 * <ul>
 * <li>Render NDI video frames scaled according to the current fill mode.</li>
 * <li>Use a shared cached scaled image when the frame supports it and no
 *     crop window is set.</li>
 * <li>Optionally show:
 *     <ul>
 *     <li>Source name and URL</li>
 *     <li>Current timecode</li>
 *     <li>Image size (w×h)</li>
 *     </ul>
 * </li>
 * </ul>
 */
public class NDIPanel extends JPanel implements INDIPanel, Observer {

	/** Serialization UID */
	private static final long serialVersionUID = 1L;

	/** Current image to render from the NDI receiver */
	private BufferedImage image;

	/** The NDI receiver providing image/audio data */
	private INDIReceiver ndiReceiver;

	/** Most recent frame metadata/object from the receiver */
	private INDIImage ndiImage;

	/** Whether the NDI receiver should prefer high-quality pipeline */
	private boolean highQuality = false;

	/** Whether the NDI receiver should use enhanced RX mode */
	private boolean enhanced = false;

	/** Whether to show the source name overlay */
	private boolean showName = false;

	/** Whether to show the timecode overlay */
	private boolean showTimecode = false;

	/** Whether to show the image size overlay (derived from rendered layout) */
	private boolean showImageSize = false;

	/** Whether to append the source URL to the name overlay */
	private boolean showSrc = false;

	/** Whether audio receive is enabled for this panel */
	private boolean audioRx = false;

	/** Fill mode for rendering (lower-cased), or null */
	private String fill;

	/** Optional crop/viewport window within the source image (pixels) */
	private Rectangle window;

	/** The tally state */
	private TallyState tallyState;

	/** Enable on-screen FPS overlay - only for advanced users */
	private boolean fpsDebug = "true".equals(System.getProperty("ndi.debug"));

	/** Label showing the image size */
	protected JLabel imageSize = new JLabel();

	/** Label showing the source name (and URL if enabled) */
	protected JLabel name = new JLabel();

	/** Label showing the current timecode */
	protected JLabel timecode = new JLabel();

	/** Last rendered width (pixels) */
	private int imgW;

	/** Last rendered height (pixels) */
	private int imgH;

	/** Default normalized dimension */
	private Dimension normalizedDim;

	/**
	 * Opaque back-buffer for the direct drawing path. renderImage always passes it to drawScaled,
	 * so that path renders into it first and then blits. close() disposes it.
	 */
	private final VolatileSurface vSurf = new VolatileSurface(this,
			Transparency.OPAQUE);

    // FPS meters
    private final FPSMeter fpsRx    = new FPSMeter();   // updated on NDI callback
    /**
     * fpsPaint.frameBegin runs at the top of paintComponent, so this meter also counts paints that
     * return early because the panel is not showing.
     */
    private final FPSMeter fpsPaint = new FPSMeter();   // updated at end of paintComponent

    // Single, coalesced repaint request
    private volatile boolean repaintPending;
	
	/**
	 * Constructs an empty panel with default layout and styling.
	 *
	 * <p>Configures background, disables double buffering, and creates the
	 * header and footer labels.</p>
	 */
	public NDIPanel() {
        setBackground(Color.BLACK);
        // The frame reaches the screen through vSurf or the shared cached image, so Swing's own
        // buffer would only add another copy.
        setDoubleBuffered(false);                 // we manage our own backbuffer
        setLayout(new BorderLayout());

        // North (name)
        name.setOpaque(false);
        name.setHorizontalAlignment(SwingConstants.CENTER);

        // South (two slots left/right)
        imageSize.setOpaque(false);
        imageSize.setHorizontalAlignment(SwingConstants.LEFT);
        timecode.setOpaque(false);
        timecode.setHorizontalAlignment(SwingConstants.RIGHT);

        add(name, BorderLayout.NORTH);
        // One row with any number of columns. The two labels split the width equally, with image
        // size on the left half and timecode on the right.
        JPanel bottom = new JPanel(new GridLayout(1, 0));
        bottom.setOpaque(false);
        bottom.add(imageSize);
        bottom.add(timecode);
        add(bottom, BorderLayout.SOUTH);
    }

	public NDIPanel(NDISource sourceToUse, TallyState tallyState, boolean highQuality, boolean audioRx,
			boolean enhanced) throws IOException {
		// Quality and enhanced flags must be set before setSource, because the receiver is created
		// with them. Tally and audio set before that point are only stored; setReceiver pushes
		// them to the new receiver.
		this();
		setTallyState(tallyState);
		setHighQuality(highQuality);
		setAudioRx(audioRx);
		setEnhanced(enhanced);
		setSource(sourceToUse);
	}	

	/**
	 * Returns the names of all discoverable NDI sources.
	 *
	 * @return array of NDI source names (empty array if none)
	 */
	@Override
	public String[] getNDISourceNames() {
		NDISource[] arr = getNDISources();
		// A null result from discovery becomes an empty array, so callers never see null here.
		if (arr == null) return new String[0];
		String[] out = new String[arr.length];
		for (int i = 0; i < arr.length; i++) out[i] = arr[i].getName();
		return out;
	}

	/**
	 * Returns all discoverable NDI sources.
	 *
	 * @return array of {@link NDISource} (may be {@code null})
	 */
	@Override
	public NDISource[] getNDISources() {
		return NDI.getNDI().findNDISources(0);
	}

	/**
	 * @return true if the receiver uses the high-quality pipeline (if available).
	 */
	@Override
	public boolean isHighQuality() {
		return highQuality;
	}

	/**
	 * Sets whether to prefer the high-quality pipeline for rendering and for
	 * receivers created/assigned by this panel.
	 *
	 * @param value true for high quality; false for default/low-latency pipeline
	 */
	@Override
	public void setHighQuality(boolean value) {
		// Unlike setEnhanced, this never reopens the current receiver. It applies to the next
		// setSource and to the scaling choice on the next paint.
		this.highQuality = value;
	}

	/**
	 * @return true if enhanced RX is enabled for new receivers.
	 */
	@Override
	public boolean isEnhanced() {
		return enhanced;
	}

	/**
	 * Sets whether to request enhanced RX mode. If a receiver is assigned and
	 * its mode differs, the current source is reopened with the new setting.
	 *
	 * @param value true for enhanced RX; false for standard RX
	 */
	@Override
	public void setEnhanced(boolean value) {
		this.enhanced = value;
		// Reopens only when the mode actually differs, so repeating the current value is cheap. If
		// reopening throws, the previous receiver stays attached and the flag goes back to its mode.
		if (ndiReceiver != null && value != ndiReceiver.isEnhanced()) {
			try {
				setSource(getSource());
			} catch (IOException e) {
				e.printStackTrace();
				this.enhanced = !value;
			}
		}
	}

	/**
	 * @return true if the source name overlay is visible.
	 */
	@Override
	public boolean isShowName() {
		return showName;
	}

	/**
	 * Shows or hides the source name overlay.
	 *
	 * @param value true to show; false to hide
	 */
	@Override
	public void setShowName(boolean value) {
		this.showName = value;
		name.setVisible(value);
	}

	/**
	 * @return true if the timecode overlay is visible.
	 */
	@Override
	public boolean isShowTimecode() {
		return showTimecode;
	}

	/**
	 * Shows or hides the timecode overlay.
	 *
	 * @param value true to show; false to hide
	 */
	@Override
	public void setShowTimecode(boolean value) {
		this.showTimecode = value;
		timecode.setVisible(value);
	}

	/**
	 * @return true if the image size overlay is visible.
	 */
	@Override
	public boolean isShowImageSize() {
		return showImageSize;
	}

	/**
	 * Shows or hides the image size overlay.
	 *
	 * @param value true to show; false to hide
	 */
	@Override
	public void setShowImageSize(boolean value) {
		this.showImageSize = value;
		imageSize.setVisible(value);
	}

	/**
	 * @return last rendered image width in pixels.
	 */
	@Override
	public int getImageWidth() {
		return imgW;
	}

	/**
	 * @return last rendered image height in pixels.
	 */
	@Override
	public int getImageHeight() {
		return imgH;
	}

	// -------------------------------------------------------------------------
	// Fill / Window / Source / Receiver
	// -------------------------------------------------------------------------

	/**
	 * @return the current fill mode string, or null
	 */
	@Override
	public String getFill() {
		return fill;
	}

	/**
	 * Sets the fill mode. The value is stored lower-cased; {@code null} clears it.
	 *
	 * @param value the fill mode, or null
	 */
	@Override
	public void setFill(String value) {
		this.fill = value == null ? null : value.toLowerCase();
	}

	/**
	 * @return true if the source URL is appended to the name overlay.
	 */
	@Override
	public boolean isShowSrc() {
		return showSrc;
	}

	/**
	 * Shows or hides the source URL (in addition to the name) in the name overlay.
	 *
	 * @param value true to show; false to hide
	 */
	@Override
	public void setShowSrc(boolean value) {
		this.showSrc = value;
	}

	/**
	 * Sets the cropping window in image pixel coordinates.
	 *
	 * @param x source x offset in pixels
	 * @param y source y offset in pixels
	 * @param width source width in pixels
	 * @param height source height in pixels
	 */
	@Override
	public void setImageWindow(int x, int y, int width, int height) {
		setImageWindow(new Rectangle(x, y, width, height));
	}

	/**
	 * Sets the cropping window in image pixel coordinates.
	 *
	 * <p>Note: a non-null {@code window} disables the shared cached image path.</p>
	 *
	 * @param window source rectangle to render (pixels) or null for full frame
	 */
	@Override
	public void setImageWindow(Rectangle window) {
		// A window change alters the layout and turns off the shared-cache path, so a repaint is
		// requested right away.
		this.window = window;
		repaint();
	}

	/**
	 * @return the current NDI Configuration URL.
	 */
	@Override
	public String getConfigURL() {
		return ndiReceiver != null ? ndiReceiver.getConfigURL() : null;
	}

	/**
	 * Returns the current tally state as a string.
	 * @return the current tally state as a string.
	 */
	@Override
	public String getTallyStateAsString() {
		return tallyState == null ? "" : tallyState.toString();
	}

	/**
	 * Returns the current tally state
	 * @return the current tally state
	 */
	@Override
	public TallyState getTallyState() {
		return tallyState;
	}

	/**
	 * Sets the tally state from a string 
	 * @param tally tally state as a string
	 */
	@Override
	public void setTallyStateAsString(String tally) {
		try {
			// valueOf needs the exact constant name. Only IllegalArgumentException is caught, so
			// an unknown name leaves the previous tally untouched.
			setTallyState(TallyState.valueOf(tally));
		} catch (IllegalArgumentException e) {
			// Ignore
		}
	}

	/**
	 * Sets the tally state
	 * @param state the tally state
	 */
	@Override
	public void setTallyState(TallyState state) {
		this.tallyState = state;
		// A null state is stored but not sent, so the receiver keeps whatever tally it last had.
		if (ndiReceiver != null) {
			if (state != null) {
				ndiReceiver.setSourceTally(state);
			}
		}
	}

	/**
	 * @return the current NDI source, or null if no receiver is assigned.
	 */
	@Override
	public NDISource getSource() {
		return ndiReceiver != null ? ndiReceiver.getSource() : null;
	}

	/**
	 * Creates (or reuses) a receiver for the given NDI source and applies current RX settings.
	 *
	 * @param to target NDI source
	 * @throws IOException if the source cannot be found or the receiver cannot be created
	 */
	@Override
	public void setSource(NDISource to) throws IOException {
		// The receiver is requested with the current quality and enhanced flags. Audio and tally
		// are applied afterwards in setReceiver.
		setReceiver(NDI.getNDI().getReceiver(to, isHighQuality(), isEnhanced()));
	}

	/**
	 * Sets the NDI source from a name and url.
	 * @param name the source name
	 * @param url the source url
	 */
	@Override
	public void setSource(String name, String url) throws IOException {
		setSource(new NDISource(name, url));
	}

	/**
	 * Sets the NDI source from its name alone.
	 * @param name the source name
	 */
	@Override
	public void setSource(String name) throws IOException {
		setSource(new NDISource(name));
	}

	@Override
	public void setAudioRx(boolean audioRx) {
		// Stored so that setReceiver can reapply it to every later receiver.
		this.audioRx = audioRx;
		if (ndiReceiver != null) {
			ndiReceiver.setAudioRx(audioRx);
		}
	}

	/**
	 * True if audio receive is enabled
	 */
	@Override
	public boolean isAudioRx() {
		return audioRx;
	}

	/**
	 * Set the window normalization.  Affects the positioning of the {@link #window} setting.
	 * @param width the default width to use in the image normalization
	 * @param height the default height to use in the image normalization
	 */
	@Override
	public void setWindowNormalization(int width, int height) {
		// Passed to the layout planner as windowNorm together with the crop window.
		this.normalizedDim = new Dimension(width, height);
	}

	/**
	 * Sets the active NDI receiver for this panel. Removes observer from the previous
	 * receiver (if any), adds this panel as an observer on the new receiver, and
	 * synchronizes the frame image, audio and tally state.
	 *
	 * @param to the receiver to use (may be null)
	 */
	@Override
	public void setReceiver(INDIReceiver to) {
		// Assigning the same receiver again is a no-op. This prevents a second observer
		// registration and a needless repaint.
		if (to == ndiReceiver) {
			return;
		}
		
		if (ndiReceiver != null) {
			// Detach first so the old receiver can no longer schedule repaints of this panel.
			ndiReceiver.deleteObserver(this);
		}
		
		ndiReceiver = to;
		if (ndiReceiver != null) {
			// ndiImage is assigned only here, so paints read each new frame through this object
			// rather than through update().
			ndiImage = ndiReceiver.getImage();
			ndiReceiver.setAudioRx(audioRx);
			if (tallyState != null) {
				ndiReceiver.setSourceTally(tallyState);
			}
			// The observer is registered last, once audio and tally have been applied to the
			// receiver.
			ndiReceiver.addObserver(this);
		} else {
			ndiImage = null;
		}
		
		repaint();
	}


	/**
	 * Marks this panel as a validate root, so layout changes of its labels
	 * do not propagate to its ancestors.
	 *
	 * @return true
	 */
	@Override
	public boolean isValidateRoot() {
		return true;
	}

    @Override
    public void update(Observable o, Object arg) {
        // May run on the receiver's thread. Several frames arriving before the next paint collapse
        // into a single invokeLater.
        fpsRx.frameEnd();
        if (!repaintPending) {
            repaintPending = true;
            SwingUtilities.invokeLater(this::repaint);
        }
    }
	

	// -------------------------------------------------------------------------
	// Formatting / Indicator setup
	// -------------------------------------------------------------------------

	/**
	 * Formats a timecode string for display. If not overridden in a subclass, it is a no-op.
	 * @param timecode the timecode
	 */
	public void formatTimecode(String timecode) {
		// Subclasses may implement formatting (e.g., color, font).
		// Intentionally left blank in base implementation.
	}
	
	/**
	 * Formats the source name (or URL) for display. If not overridden in a subclass, it is a no-op.
	 * @param name the name or URL
	 */
	public void formatName(String name) {
		// Subclasses may implement formatting (e.g., color, font).
		// Intentionally left blank in base implementation.
	}

    /**
     * Paints the panel content. Updates the name, timecode and image size
     * labels, then draws the current frame, using a shared cached scaled image
     * when available and otherwise scaling the frame directly.
     *
     * @param gBase Graphics provided by Swing
     */
	@Override
	protected void paintComponent(Graphics gBase) {
        fpsPaint.frameBegin();
        super.paintComponent(gBase);
		// Returning here leaves repaintPending set, so a hidden panel stops posting repaints until
		// Swing paints it again.
		if (!isShowing()) {
			return;
		}
        // Cleared before drawing, so a frame that arrives mid-paint schedules the next repaint.
        repaintPending = false;

		// Swing hands Graphics2D to paintComponent, so this cast holds.
		var g = (Graphics2D) gBase;

        // Labels (cheap)
        updateLabels();

        // Image selection
        renderImage(g);
        fpsPaint.frameEnd();
    }

    // Update name/timecode labels
    private void updateLabels() {
        NDISource src = getSource();
        updateNameLabel(src);
        String tc = buildTimecodeText();
        updateTimecodeLabel(tc);
    }

    private void updateNameLabel(NDISource src) {
        // With no source the name label is cleared and hidden, whatever the show flags say.
        if (src == null) { name.setText(""); name.setVisible(false); return; }
        String text = "";
        if (isShowName()) text = src.getName();
        // The URL is appended even when the name is off, which yields " : url" with a leading
        // separator.
        if (isShowSrc() && src.getUrl() != null && !src.getUrl().isEmpty()) {
            text += " : " + src.getUrl();
        }
        // The text is updated only on change, which avoids label churn from inside paint.
        if (!text.isEmpty() && !text.equals(name.getText())) {
            name.setText(text);
            name.setVisible(true);
        } else if (text.isEmpty() && name.isVisible()) {
            name.setVisible(false);
        }
    }

    private String buildTimecodeText() {
        INDIImage img = ndiImage;
		String tc = img != null ? String.valueOf(img.getTimecode()) : "";
        // Debug only. Paint and receive rates are appended to the timecode text with tab
        // separators.
        if (fpsDebug) {
            tc += " \t" + fpsPaint.getLastFps() + "fps(paint) \t"
               + fpsRx.getLastFps() + "fps(rx)";
        }
        return tc;
    }

    private void updateTimecodeLabel(String tc) {
        if (isShowTimecode()) {
            if (!tc.equals(timecode.getText())) timecode.setText(tc);
            if (!timecode.isVisible()) timecode.setVisible(true);
        } else if (timecode.isVisible()) {
            timecode.setVisible(false);
        }
    }

    // Pick/plan/draw image
    private void renderImage(Graphics2D g) {
        // The "altImage" client property is handed to pickFrame along with the frame and the
        // receiver.
        Object alt = getClientProperty("altImage");
        FramePicker.FramePick pick = NDIDraw.pickFrame(ndiImage, ndiReceiver, alt);
        BufferedImage src = pick.src;
        // With no frame nothing more is drawn; super.paintComponent has already filled the
        // background in black.
        if (src == null) return;

        Border border = getBorder();
        // Only border insets are honoured; no other padding is applied.
        Insets insets = border != null
            ? border.getBorderInsets(this) : new Insets(0, 0, 0, 0);

        LayoutPlanner.PlanParameters pp = new LayoutPlanner.PlanParameters.Builder()
            .compW(getWidth())
            .compH(getHeight())
            .insets(insets)
            .src(src)
            .window(window)
            .windowNorm(normalizedDim)
            .aspect(pick.aspect)
            .fillMode(fill)
            .build();
        LayoutPlanner.Layout L = NDIDraw.plan(pp);
        // With no layout, imgW and imgH keep their previous values.
        if (L == null) return;

        // This is the on-screen drawn size, not the frame resolution. For example, a 1920x1080
        // frame drawn at 960x540 reports 960x540.
        imgW = L.dw; imgH = L.dh;
        // Set here rather than in updateLabels because the value exists only after planning.
        if (isShowImageSize()) {
            imageSize.setText(imgW + "x" + imgH);
            imageSize.setVisible(true);
        } else {
            imageSize.setVisible(false);
        }

        CacheDecider.CacheRequest req = new CacheDecider.CacheRequest.Builder()
            .ndiImage(ndiImage)
            .gc(getGraphicsConfiguration())
            .window(window)
            .dw(L.dw)
            .dh(L.dh)
            .highQuality(highQuality)
            .srcW(L.sw)
            .srcH(L.sh)
            .build();
        VolatileImage shared = NDIDraw.tryAcquireShared(req);
        if (shared != null) {
            // Src copies the cached pixels as they are, with no blending over the background.
            g.setComposite(AlphaComposite.Src);
            // Under its monitor, so the cache does not render into it meanwhile.
            synchronized (shared) {
                g.drawImage(shared, L.dx, L.dy, null);
            }
        } else {
            // High quality is dropped when either axis shrinks below 0.35. For example, 1920x1080
            // drawn at 480x270 gives 0.25, so the faster interpolation is used.
            boolean effectiveHQ = highQuality &&
                !NDIDraw.significantDownscale(L.sw, L.sh, L.dw, L.dh, 0.35);
            NDIDraw.drawScaled(g, src, L, effectiveHQ, vSurf);
        }
    }

	/**
	 * Disconnects and removes the current NDI receiver.
	 */
	@Override
	public void close() {
		// Detaches the observer and frees the back-buffer. A later setSource or setReceiver
		// attaches a new receiver.
		if (ndiReceiver != null) {
			ndiReceiver.deleteObserver(this);
		}
		ndiReceiver = null;
		vSurf.dispose();
	}
	
}
