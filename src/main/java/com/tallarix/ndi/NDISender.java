/*
 * Publishes video frames under an NDI name given at construction. start creates the native sender;
 * both sendVideoFrame forms copy pixels into one reused native Memory buffer, sized to the frame,
 * and pass it with a frame descriptor. stop destroys the sender and releases the buffer. main runs
 * a demo that sends each .jpg file in a directory, over and over, pausing between frames.
 */
package com.tallarix.ndi;

import com.tallarix.ndi.internal.wrapper.NDIFactory;
import com.tallarix.ndi.internal.wrapper.structs.C_NDIlib_FourCC_type_e;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_send_create_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class NDISender
{
	private String ndiName;
	/**
	 * Native sender handle; null until start succeeds.
	 */
	private Pointer sender = null;
	private int w;
	private int h;
	/**
	 * Native pixel buffer kept between sends; w and h record the size it was last allocated for.
	 */
	private Memory m;
	
	public NDISender(String ndiName)
	{
		this.ndiName = ndiName;
	}
	
	public static void main(String[] args)
	{
		// Needs both a directory (args[0]) and a display time in ms (args[1]).
		if(args.length <= 1)
			return;
		try
		{
			int displayTime = 500;
			if(args.length > 1)
				displayTime = Integer.parseInt(args[1]);
			
			NDI.getNDI();
			
			NDISender sender = new NDISender("Test Sender");
			
			sender.start();
			
			while(true)
			{
				File directory = new File(args[0]);
				
				for(File f : directory.listFiles())
				{
					if(f.getName().toLowerCase().endsWith(".jpg"))
					{
						try
						{
							BufferedImage frame = ImageIO.read(f);
										
							sender.sendVideoFrame(frame);
							
							Thread.sleep(displayTime);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public void start()
	{
		NDIlib_send_create_t sendDesc = new NDIlib_send_create_t();
		// Asks the library to pace sends to the video frame rate.
		sendDesc.clock_video = true;
		sendDesc.p_ndi_name = ndiName;
		
		sender = NDIFactory.getNDI().NDIlib_send_create(sendDesc);
		
		// A zero native pointer means creation failed.
		if(Pointer.nativeValue(sender) == 0)
			sender = null;
	}
	
	
	public void sendVideoFrame(BufferedImage image)
	{
		// Null or empty images are ignored.
		if(image == null || image.getWidth() == 0 || image.getHeight() == 0)
			return;
		
	    NDIlib_video_frame_v2_t video = new NDIlib_video_frame_v2_t();
	        
	    video.xres = image.getWidth();
	    video.yres = image.getHeight();
	    video.FourCC = C_NDIlib_FourCC_type_e.NDIlib_FourCC_type_BGRA;
		
		// The native buffer is reused while the size and its byte count stay the same, and replaced
		// when either changes.
		if(m == null || w != image.getWidth() || h != image.getHeight() || m.size() != w * h * 4)
		{
			if(m != null)
			{
				m = null;
				Memory.purge();
			}
			
			w = image.getWidth();
			h = image.getHeight();
			
			m = new Memory(w * h * 4);
		}
		
		// copy pixels as BGRA with full alpha
		for(int i = 0; i < m.size(); i += 4)
		{
			// Pixel index from the byte offset: at width 640, i=2564 is pixel 641, so x=1 and y=1;
			// the int is ARGB, and bytes are written as B, G, R, then A.
			int pixel = i/4;
			
			int rgb = image.getRGB(pixel % video.xres, pixel / video.xres);
			
			byte[] bytes = new byte[4];
			bytes[3] = (byte) 0xFF;
			bytes[2] = (byte) (rgb >> 16);
			bytes[1] = (byte) (rgb >> 8);
			bytes[0] = (byte) (rgb);
			
			m.write(i, bytes, 0, 4);
		}
	    // Equals width × 4 because the buffer holds exactly w × h × 4 bytes; e.g. 640 wide gives
	    // 2560.
	    video.line_stride_in_bytes = (int) (m.size() / image.getHeight());
	    video.p_data = m;    
	    
	    // Send
	    NDIFactory.getNDI().NDIlib_send_send_video_v2(sender, video);
	}
	
	/**
	 * UYVY uses 2 bytes per pixel, hence a stride of width × 2; imageData should hold width × 2 ×
	 * height bytes.
	 */
	public void sendVideoFrameYUV(int width, int height, byte[] imageData)
	{
		sendVideoFrame(width, height, C_NDIlib_FourCC_type_e.NDIlib_FourCC_type_UYVY, width*2, imageData);
	}
	
	/**
	 * Caller supplies the format and stride; the buffer is sized to imageData and replaced when
	 * the size or data length changes.
	 */
	public void sendVideoFrame(int width, int height, int colorFormat, int lineStride, byte[] imageData)
	{
		NDIlib_video_frame_v2_t video = new NDIlib_video_frame_v2_t();
        
	    video.xres = width;
	    video.yres = height;
	    video.FourCC = colorFormat;
	    video.line_stride_in_bytes = lineStride;
		
		if(m == null || w != width || h != height || m.size() != imageData.length)
		{
			if(m != null)
			{
				m = null;
				Memory.purge();
			}
			
			w = width;
			h = height;
			
			m = new Memory(imageData.length);
		}
		
		m.write(0, imageData, 0, imageData.length);
		
	    video.p_data = m;    
	    
	    // Send
	    NDIFactory.getNDI().NDIlib_send_send_video_v2(sender, video);
	}
	
	public void stop()
	{
		// Only a created sender is destroyed.
		if(sender != null && Pointer.nativeValue(sender) != 0)
			NDIFactory.getNDI().NDIlib_send_destroy(sender);
		
		if(m != null)
		{
			m = null;
			Memory.purge();
		}
	}
}
