/*
 * Connects to one NDI source through a native receiver handle, turns captured video into a shared
 * image object, plays audio through a Java Sound line and prints metadata text. setSource creates
 * the native receiver, and readFromStream captures and handles one frame while holding closeSync,
 * the same lock that guards destroying the receiver and closing the audio line. Adding an observer
 * starts a daemon thread that keeps calling readFromStream while observers remain. Each read that
 * gets video, or finds no frame for more than TOO_LONG ms, notifies the observers. Removing the
 * last observer closes the receiver.
 */
package com.tallarix.ndi;

import com.tallarix.ndi.internal.wrapper.NDIFactory;
import com.tallarix.ndi.internal.wrapper.NDIInterface;
import com.tallarix.ndi.internal.wrapper.structs.C_NDIlib_frame_type_e;
import com.tallarix.ndi.internal.wrapper.structs.C_NDIlib_recv_bandwidth_e;
import com.tallarix.ndi.internal.wrapper.structs.C_NDIlib_recv_color_format_e;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_audio_frame_v2_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_metadata_frame_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_recv_create_v3_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_tally_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class NDIReceiver extends Observable implements INDIReceiver
{
	/**
	 * Milliseconds without a received frame after which a read reports a timeout to observers.
	 */
	public static final long TOO_LONG = 1000;
	private Thread readThread;
	/**
	 * Set by close; runRx stops looping once it is true, and nothing in this class clears it.
	 */
	private volatile boolean closed = false;
	
	private boolean highQuality = false;
	/**
	 * True after a read finds more than TOO_LONG ms since the last frame; cleared by the next
	 * video frame.
	 */
	private boolean timeout = false;
	private boolean outputMetadata = false;
	private INDIImage image;
	private NDISource currentSource;
	
	private NDIInterface ndi;
	/**
	 * Native receiver handle, null while no source is connected; capture and destroy both use it
	 * under closeSync.
	 */
	private Pointer pNDI_recv;
	
	/**
	 * Set by the first addObserver; deleteObserver closes the receiver only while it is set.
	 */
	private boolean observerAdded = false;
	
	/**
	 * Shared lock so that a capture cannot run while the handle is destroyed or the audio line is
	 * closed.
	 */
	private Object closeSync = new Object();
	/**
	 * Wall-clock ms of the last video or audio frame, or of the last source switch; volatile
	 * because the read thread writes it and other threads read it.
	 */
	private volatile long lastRXTime = 0;
	
	/**
	 * When false, capture gets no audio descriptor, so no audio is handed back.
	 */
	private volatile boolean audio = false;
	/**
	 * Output line opened lazily by getLine for the sample rate and channel count of the latest
	 * audio frame.
	 */
	private SourceDataLine line;

	
	public NDIReceiver()
	{
		ndi = NDIFactory.getNDI();
	}
	
	public NDIReceiver(NDISource source, boolean highQuality) throws IOException
	{
		// highQuality is stored before setSource so that the bandwidth chosen there already sees
		// it.
		this();
		this.highQuality = highQuality;
		setSource(source);
	}
	
	@Override
	public long getLastReceiveTime()
	{
		return lastRXTime;
	}
	
	@Override
	public boolean isHighQuality()
	{
		return highQuality;
	}
	
	@Override
	public void setHighQuality(boolean value)
	{
		// Takes effect only at the next setSource, since bandwidth is fixed when the native
		// receiver is created.
		highQuality = value;
	}
	
	@Override
	public void closeCurrentSource()
	{
		if(pNDI_recv == null)
			return;
		
		synchronized(closeSync)
		{
			// Done under closeSync so that readFromStream is never inside a capture on this handle
			// while it is destroyed.
			ndi.NDIlib_recv_destroy(pNDI_recv);
			pNDI_recv = null;
			
			// The audio line belongs to the old stream and is closed with it; re-entering
			// closeSync is allowed because Java monitors are reentrant.
			closeCurrentAudioRx();
		}
	}
	
	@Override
	public void close()
	{
		closed = true;
		// Reset so that a later deleteObserver does not call close a second time.
		observerAdded = false;
		closeCurrentSource();
	}

	@Override
	public void setSource(String url, String name) throws IOException
	{
		setSource(new NDISource(name, url));
	}
	
	@Override
	public void setSource(String name) throws IOException
	{
		setSource(new NDISource(name));
	}
	
	@Override
	public void setSource(NDISource source) throws IOException
	{
		if(pNDI_recv != null)
			closeCurrentSource();
		
		// A null source leaves the receiver disconnected, with getSource returning null.
		currentSource = source;
		
		if(source == null)
			return;
		
		// Restarts the timeout clock, giving a new source TOO_LONG ms before a timeout is
		// reported.
		lastRXTime = System.currentTimeMillis();
		
		NDIlib_recv_create_v3_t NDI_recv_create_desc = new NDIlib_recv_create_v3_t();
        NDI_recv_create_desc.source_to_connect_to = source.toNative();
        NDI_recv_create_desc.color_format = C_NDIlib_recv_color_format_e.NDIlib_recv_color_format_BGRX_BGRA;
        NDI_recv_create_desc.bandwidth = isHighQuality() ? C_NDIlib_recv_bandwidth_e.NDIlib_recv_bandwidth_highest : C_NDIlib_recv_bandwidth_e.NDIlib_recv_bandwidth_lowest;
        NDI_recv_create_desc.allow_video_fields = false;
        
        pNDI_recv = ndi.NDIlib_recv_create_v3(NDI_recv_create_desc);
        
        // A zero native pointer means no receiver was created; the source stays recorded, but the
        // failure is raised to the caller.
        if(Pointer.nativeValue(pNDI_recv) == 0)
        {
        	closeCurrentSource();
        	
        	throw new IOException("UNABLE CREATED RX FOR " + source.getName() + ": " + source.getUrl());
        }
        else
        	System.out.println("CREATED RX FOR " + source.getName() + ": " + source.getUrl());
	}
	
	@Override
	public NDISource getSource()
	{
		return currentSource;
	}
	
	private void closeCurrentAudioRx()
	{
		synchronized(closeSync)
		{
			if(line != null)
			{
				line.close();
				line = null;
			}
		}
	}
	
	@Override
	public void setAudioRx(boolean audio)
	{
		boolean audioWasOn = this.audio;
		this.audio = audio;
			
		// Only an on-to-off change closes the line; switching on opens nothing until getLine sees
		// an audio frame.
		if(!isAudioRx() && audioWasOn)
			closeCurrentAudioRx();
	}
	
	@Override
	public boolean isAudioRx()
	{
		return audio; 
	}

	@Override
	public void setSourceTally(TallyState state)
	{
		if(pNDI_recv == null)
			return;			
		
		NDIlib_tally_t tally_state = new NDIlib_tally_t();
		// Both sets both flags, Program and Preview set one each, and Off sets neither.
		tally_state.on_program = (state == TallyState.Both) || (state == TallyState.Program);
		tally_state.on_preview = (state == TallyState.Both) || (state == TallyState.Preview);
		 
		ndi.NDIlib_recv_set_tally(pNDI_recv, tally_state);
	}
	
	@Override
	public String getConfigURL()
	{
		if(pNDI_recv == null)
			return null;
		
		String ret = null;
		// The native string is copied into a Java String, then freed through the receiver; the
		// result is null when no control URL is returned.
		Pointer ptr = ndi.NDIlib_recv_get_web_control(pNDI_recv);
		if(Pointer.nativeValue(ptr) != 0)
		{
			ret = ptr.getString(0, "UTF-8");
			ndi.NDIlib_recv_free_string(pNDI_recv, ptr);
		}
		
		return ret;
	}
	
	@Override
	public INDIImage getImage()
	{
		// Created once and reused, so every video frame updates the object that observers get from
		// getImage.
		if(image == null)
			image = new NDIImage();
		
		return image;
	}
	
	
	@Override
	public void setOutputMetadata(boolean outputMetadata)
	{
		this.outputMetadata = outputMetadata;
	}
	
	/**
	 * Waits up to timeout ms for one frame and handles it by type; returns the shared image, or
	 * null when no receiver exists.
	 */
	public INDIImage readFromStream(int timeout)
	{
		boolean gotAnything = false;
		synchronized(closeSync)
		{
			if(pNDI_recv == null)
				return null;
			
			INDIImage image = getImage();
			
			//The descriptors
		    NDIlib_video_frame_v2_t video_frame = new NDIlib_video_frame_v2_t();
		    // A null descriptor means that frame type is not asked for from capture.
		    NDIlib_audio_frame_v2_t audio_frame = audio ? new NDIlib_audio_frame_v2_t() : null;
		    NDIlib_metadata_frame_t metadata_frame = outputMetadata ? new NDIlib_metadata_frame_t() : null;
		     
		    switch (ndi.NDIlib_recv_capture_v2(pNDI_recv, video_frame, audio_frame, metadata_frame, timeout))
		    {
		        case C_NDIlib_frame_type_e.NDIlib_frame_type_video:
		        	image.updateImage(video_frame);
		        	
		        	// The native frame is freed right after updateImage, so updateImage has to
		        	// take what it needs before this call.
		        	ndi.NDIlib_recv_free_video_v2(pNDI_recv, video_frame);
		        	
		        	gotAnything = true;
	        		lastRXTime = System.currentTimeMillis();
		            break;
		        case C_NDIlib_frame_type_e.NDIlib_frame_type_audio:
		        	
		        	try
				{
			        	// Reads the samples as planar data, one channel's block after another:
			        	// no_samples × no_channels floats.
			        	float[] floatArray = audio_frame.p_data.getFloatArray(0, audio_frame.no_samples * audio_frame.no_channels);
			        	
			        	int nChannel = Math.min(audio_frame.no_channels, 2);
			        	
			        	//keep only the first two channels
			        	int newSize = audio_frame.no_samples * nChannel;
			        	float[] floatArrayStripped = new float[newSize];
			        	for(int i = 0; i < newSize; i++)
			        	{
			        		floatArrayStripped[i] = floatArray[i];
			        	}
			        	
			        	float[] floatArrayInterleaved = convertContiguousToInterleaved(floatArrayStripped, audio_frame.no_samples, nChannel);
			        	byte[] byteArrayInterleaved = convertAudioFloatSamplesToBytes(floatArrayInterleaved);
			        	
			        	// Any failure in this block, including no line being available, is
			        	// printed, and the native frame is still freed below.
			        	SourceDataLine dataLine = getLine(audio_frame.sample_rate, nChannel);
			        	dataLine.write(byteArrayInterleaved, 0, byteArrayInterleaved.length);
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
		        	
		        	
		        	// Audio counts as reception for the timeout clock but does not set
		        	// gotAnything, so audio alone never notifies observers.
		        	resetNoneFrameCount();
		        	
					ndi.NDIlib_recv_free_audio_v2(pNDI_recv, audio_frame);
		            break;
		        case C_NDIlib_frame_type_e.NDIlib_frame_type_metadata:
		        	System.out.println(metadata_frame != null ? metadata_frame.length : "NULL METADATA");
		        	if(metadata_frame != null)
		        	{
		        		if(Pointer.nativeValue(metadata_frame.p_data) != 0)
		        		{
		        			System.out.println("NDI METADATA: " + metadata_frame.p_data.getString(0,  "UTF-8"));
		        		}
			        	// Freed only when a metadata descriptor was passed in.
			        	ndi.NDIlib_recv_free_metadata(pNDI_recv, metadata_frame);
		        	}
		        	break;
		        case C_NDIlib_frame_type_e.NDIlib_frame_type_error:
		        	System.out.println("ERROR");
		        	break;
		        default: //NO DATA, TIMEOUT
		        	break;
		    }
		}
		
		// Video clears timeout and notifies; with no video, every read that finds more than
		// TOO_LONG ms since lastRXTime notifies again, since that path leaves lastRXTime
		// unchanged.
		if(gotAnything || (System.currentTimeMillis() - lastRXTime) > TOO_LONG)
		{
			if(gotAnything)
			{
				this.timeout = false;
				lastRXTime = System.currentTimeMillis();
			}
			else if(System.currentTimeMillis() - lastRXTime > TOO_LONG)
			{
				this.timeout = true;
			}
			
			if(gotAnything || this.timeout)
			{
				setChanged();
				notifyObservers();
			}
		}
		
		return image;
	}
	
	/**
	 * Reorders planar samples into frame order. With 3 samples and 2 channels, [L0 L1 L2 R0 R1 R2]
	 * at i=1 gives index 0+1×3=3, so R0, and the result is [L0 R0 L1 R1 L2 R2]; mono input is
	 * returned as is. arr.length is expected to equal numSamples × numChannels.
	 */
	public static float[] convertContiguousToInterleaved(float[] arr, int numSamples, int numChannels)
	{
        if (numChannels <= 1)
            return arr;

        final float[] interleavedArr = new float[arr.length];

        for (int i = 0; i < arr.length; i++)
        {
            final int index = (i / numChannels) + ((i % numChannels) * numSamples);
            interleavedArr[i] = arr[index];
        }

        return interleavedArr;
    }
	
	 /**
	  * Scales to 16-bit and clamps, writing little-endian to match getLine's format: 0.5 gives
	  * 16383.5, cast to 16383 (0x3FFF), stored as 0xFF then 0x3F; 1.5 clamps to 32767.
	  */
	 public static byte[] convertAudioFloatSamplesToBytes(final float[] floatArr) {
	        final byte[] audioBytes = new byte[floatArr.length * 2];

	        for (int i = 0; i < floatArr.length; i++) {
	            float normalized = floatArr[i] * Short.MAX_VALUE;
	            normalized = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, normalized));
	            audioBytes[i * 2] = (byte) (short) normalized;
	            audioBytes[i * 2 + 1] = (byte) ((short) normalized >> 8);
	        }

	        return audioBytes;
	    }
	 private SourceDataLine getLine(float sampleRate, int channels)
	 {
		 // The line is reopened whenever the sample rate or channel count changes; the format is
		 // always 16-bit signed little-endian.
		 if(line == null || line.getFormat().getSampleRate() != sampleRate || line.getFormat().getChannels() != channels)
		 {
			 // The old line is closed before a new one replaces it.
			 closeCurrentAudioRx();
			 
			 try
			 {
				 AudioFormat audioFormat = new AudioFormat(sampleRate, 16, channels, true, false);
				 
				 DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
				 line = (SourceDataLine) AudioSystem.getLine(info);
			     line.open();
			     line.start();
			 }
			 catch(LineUnavailableException e)
			 {
				 e.printStackTrace();
				 // Not kept unopened, so the next audio frame tries again.
				 line = null;
			 }
		 }
		 
		 return line;
	 }
	 
	private void resetNoneFrameCount()
	{
		// Receiving audio only stamps the clock; it does not reset the timeout flag.
		lastRXTime = System.currentTimeMillis();
	}
	
	private void runRx()
	{
		try
		{
			// The readThread check lets a newer thread started by addObserver take over while this
			// one exits.
			while(countObservers() > 0 && readThread == Thread.currentThread() && !closed)
			{
				// Compared after the read: an unchanged value means no video or audio frame
				// arrived.
				long lastRx = getLastReceiveTime();
				
				readFromStream(1000);
			
	    		if(getLastReceiveTime() == lastRx || "true".equals(System.getProperty("ndi-db8.4")))
	    		{
	    			Thread.sleep(33);//back off when nothing new arrived, or always when the property is set
	    		}
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Cleared only if no newer thread has replaced this one, so addObserver can start a
			// fresh one.
			if(readThread == Thread.currentThread())
				readThread = null;
		}
	}
	
	@Override
	public synchronized void addObserver(Observer observer)
	{
		if(!observerAdded)
		{
			observerAdded = true;
		}
		
		super.addObserver(observer);
		
		// Starts a daemon read thread at minimum priority when none is alive; after close, such a
		// thread exits at once because closed stays set.
		if(readThread == null || !readThread.isAlive())
		{
			readThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					runRx();
				}
			});
			
			readThread.setDaemon(true);
			readThread.setPriority(Thread.MIN_PRIORITY);

			readThread.start();
		}
	}
	
	@Override
	public synchronized void deleteObserver(Observer observer)
	{
		super.deleteObserver(observer);
		
		// Removing the last observer closes the receiver, and runRx also leaves its loop because
		// the observer count is zero.
		if(observerAdded && countObservers() == 0)
		{
			close();
		}
	}
}
