package com.tallarix.ndi;

import java.io.IOException;
import java.util.Observer;

public interface INDIReceiver {

    			long getLastReceiveTime();

    			void setHighQuality(boolean highQuality);

    			boolean isHighQuality();

    			/**
    			 * Receivers from NDI.getReceiver also leave its pool on close, so the next
    			 * getReceiver call builds a new one.
    			 */
    			void closeCurrentSource();

    			void close();

    			/**
    			 * True when this receiver supports enhanced capture.
    			 * <p>
    			 * Implementations not supporting enhanced mode keep the default.
    			 */
    			default boolean isEnhanced() {
    				return false;
    			}

    			/**
    			 * Select the source by url and name, by name alone, or by a discovered
    			 * NDISource; each may throw IOException.
    			 */
    			void setSource(String url, String name) throws IOException;

    			void setSource(String name) throws IOException;

    			void setSource(NDISource source) throws IOException;

    			NDISource getSource();

    			void setAudioRx(boolean receiveAudio);

    			boolean isAudioRx();

    			void setSourceTally(TallyState tallyState);

    			String getConfigURL();

    			INDIImage getImage();

    			void setOutputMetadata(boolean enable);

    			void addObserver(Observer observer);

    			void deleteObserver(Observer observer);

}
