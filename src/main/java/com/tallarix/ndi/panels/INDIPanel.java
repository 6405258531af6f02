package com.tallarix.ndi.panels;

import com.tallarix.ndi.INDIReceiver;
import com.tallarix.ndi.NDISource;
import com.tallarix.ndi.TallyState;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * Common interface implemented by NDI panels.
 */
public interface INDIPanel extends Observer
{

	public String[] getNDISourceNames();

	public NDISource[] getNDISources();

	public boolean isHighQuality();

	public void setHighQuality(boolean highQuality);

	public boolean isEnhanced();

	public void setEnhanced(boolean enhanced);

	public boolean isShowName();

	public void setShowName(boolean showName);

	public boolean isShowTimecode();

	public void setShowTimecode(boolean showTimecode);

	public boolean isShowImageSize();

	public void setShowImageSize(boolean showImageSize);

	public int getImageWidth();

	public int getImageHeight();

	public String getFill();

	public void setFill(String fill);

	public boolean isShowSrc();

	public void setShowSrc(boolean showSrc);

	public void close();

	/**
	 * The four-int form and the Rectangle form should behave the same; NDICanvas routes the first
	 * into the second.
	 */
	public void setImageWindow(int x, int y, int width, int height);

	public void setImageWindow(Rectangle rectangle);

	/**
	 * Optional: provide normalization dimension for window coordinates. Delegates to
	 * {@link #setWindowNormalization(int, int)}, passing 0x0 when the dimension is null.
	 */
	public default void setWindowNormalization(Dimension dim)
	{
		// A null dimension becomes 0x0 rather than null, so the int overload always receives two
		// numbers.
		if (dim != null)
			setWindowNormalization(dim.width, dim.height);
		else
			setWindowNormalization(0, 0);
	}

	/**
	 * Optional: provide normalization dimension for window coordinates. Default no-op; panels that support the grouped rectangle can override this.
	 */
	public default void setWindowNormalization(int width, int height)
	{
		// default no-op
	}

	public void setSource(NDISource sourceToUse) throws IOException;

	public void setSource(String name, String url) throws IOException;

	public void setSource(String source) throws IOException;

	public String getConfigURL();

	public String getTallyStateAsString();

	public TallyState getTallyState();

	public void setTallyStateAsString(String tallyState);

	public void setTallyState(TallyState tallyState);

	public NDISource getSource();

	/**
	 * Passing null detaches the current receiver.
	 */
	public void setReceiver(INDIReceiver receiver);

	/**
	 * NDICanvas answers true, marking itself as a validation root.
	 */
	public boolean isValidateRoot();

	/**
	 * Redeclared from Observer; receivers call this when a new frame is available.
	 */
	public void update(Observable o, Object arg);

	public void setAudioRx(boolean rx);

	public boolean isAudioRx();
}
