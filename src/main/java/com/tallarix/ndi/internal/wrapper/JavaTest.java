/*
 * Runs a Swing window that finds NDI sources, connects a receiver to the first one and shows its
 * video frames with their resolution and timecode. All work happens on the Swing event thread. The
 * constructor queues keepRunning; its first read sets up the library, finder and receiver, and
 * each later read captures one frame, copies its pixels into a BufferedImage and requeues itself.
 * Closing the window clears keepAlive, and the next read destroys the receiver and shuts the
 * library down.
 */
package com.tallarix.ndi.internal.wrapper;

import com.tallarix.ndi.internal.wrapper.structs.C_NDIlib_frame_type_e;
import com.tallarix.ndi.internal.wrapper.structs.C_NDIlib_recv_bandwidth_e;
import com.tallarix.ndi.internal.wrapper.structs.C_NDIlib_recv_color_format_e;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_audio_frame_v2_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_find_create_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_metadata_frame_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_recv_create_v3_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_source_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_tally_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class JavaTest {
	

	/**
	 * Cleared when the window is closed; the next read then tears down instead of capturing.
	 */
	private volatile boolean keepAlive = true;
	private JComponent displayBox;
	/**
	 * Replaced only when a frame's resolution differs; otherwise it is overwritten in place for
	 * every frame.
	 */
	private BufferedImage image;
	private NDIInterface ndi;
	private Pointer        pNDI_recv;
	private JLabel         timecode;
	
	/**
	 * Re-queues itself on the Swing event thread after every read, so capture and painting share
	 * that thread. The loop stops after the read that finds keepAlive false and releases the
	 * receiver.
	 */
	public Runnable keepRunning = new Runnable() {		
		public void run() {
			readFromStream();
			if (keepAlive) {
				SwingUtilities.invokeLater(this);
			} 
		}
	};

	public JavaTest() {
		displayBox = new JComponent() {
			private static final long serialVersionUID = -1169323951493379570L;

			protected void paintComponent(Graphics g) {
				Graphics scratchGraphics = (g == null) ? null : g.create();
				try {
					if (image != null) {
						// Scales the frame to the component's current size, filling transparent
						// pixels with black.
						g.drawImage(image, 0, 0, getWidth(), getHeight(), Color.BLACK, null);
					}

				} finally {
					scratchGraphics.dispose();
				}
			}
		};
		JFrame jf = new JFrame();
		jf.addWindowListener(new WindowListener() {		
			public void windowOpened(WindowEvent e) {}
			public void windowClosing(WindowEvent e) {}
			public void windowClosed(WindowEvent e) {
				keepAlive = false;
			}
			public void windowIconified(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowActivated(WindowEvent e) {}
			public void windowDeactivated(WindowEvent e) {}
		});
		// DISPOSE_ON_CLOSE makes Swing fire windowClosed after the window closes, which is what
		// stops the read loop.
		jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		jf.getContentPane().setLayout(new BorderLayout());
		jf.getContentPane().add(displayBox, BorderLayout.CENTER);
		timecode = new JLabel("Timecode: ");
		jf.getContentPane().add(timecode, BorderLayout.SOUTH);
		jf.setSize(640, 380);
		jf.setVisible(true);
		// The constructor runs on the event thread (see main), so this queues the first read after
		// the window has been shown.
		SwingUtilities.invokeLater(keepRunning);
	}


	/**
	 * Returns the non-virtual, non-loopback IPv4 addresses, comma separated, or null when there is
	 * none or the interfaces cannot be listed.
	 */
	private String listLocalIPs() {
		StringBuilder list = null;
		try {
			for (Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces(); enumeration.hasMoreElements();) {
				NetworkInterface netint = enumeration.nextElement();
				if (netint.isVirtual()) continue;
				for (Enumeration<InetAddress> addresses = netint.getInetAddresses(); addresses.hasMoreElements();) {
					InetAddress address = addresses.nextElement();
					if (!(address instanceof Inet4Address)) continue;
					if (address.isLoopbackAddress()) continue;
					if (list == null) list = new StringBuilder();
					else list.append(',');
					list.append(address.getHostAddress());
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return list != null ? list.toString() : null;
	}
	
	private void initNDI() {
		ndi = NDIFactory.getNDI();
		if (!ndi.NDIlib_initialize()) {
			System.out.println("UNABLE TO INIT LIBRARY!");
			return;
		}

		NDIlib_find_create_t s = new NDIlib_find_create_t();
		s.show_local_sources = true;
		// Local IPv4 addresses are passed as extra addresses for the finder to query; the value is
		// null when none are found.
		s.p_extra_ips = listLocalIPs();
		System.out.println("CHECKING: "+s.p_extra_ips);
		Pointer pNDI_find = ndi.NDIlib_find_create_v2(s);
		if (Pointer.nativeValue(pNDI_find)==0l) {
			System.out.println("UNABLE TO CREATE FINDER");
			return;
		}		
		
		IntByReference noSources = new IntByReference();
		NDIlib_source_t p_sourcesS = null;
		// Each call waits up to 5000 ms for sources; the loop repeats with no limit until at least
		// one source is reported.
		while (noSources.getValue() <= 0) {
			System.out.println("LOOKING FOR SOURCES...");
			p_sourcesS = ndi.NDIlib_find_get_sources(pNDI_find, noSources, 5000);
		}
		
		int numberOfSources = noSources.getValue();
		System.out.println("FOUND "+numberOfSources+" SOURCES");
		
		NDIlib_source_t[] p_sources = new NDIlib_source_t[numberOfSources];
		// toArray maps the numberOfSources structs starting at the returned one in native memory
		// onto the Java array.
		p_sourcesS.toArray( p_sources);
		
        NDIlib_recv_create_v3_t NDI_recv_create_desc = new NDIlib_recv_create_v3_t();
        NDI_recv_create_desc.source_to_connect_to = p_sources[0];
        // BGRX_BGRA delivers 4 bytes per pixel, which lets updateImage read each pixel as one int.
        NDI_recv_create_desc.color_format = C_NDIlib_recv_color_format_e.NDIlib_recv_color_format_BGRX_BGRA;
        NDI_recv_create_desc.bandwidth = C_NDIlib_recv_bandwidth_e.NDIlib_recv_bandwidth_lowest;
        NDI_recv_create_desc.allow_video_fields = true;
        
        pNDI_recv = ndi.NDIlib_recv_create_v3( NDI_recv_create_desc);
        if (Pointer.nativeValue(pNDI_recv) == 0) {
        	System.out.println("UNABLE TO CREATE RECEIVER");
        } else {
        	System.out.println("CREATED RX FOR "+p_sources[0]);
        }	
		ndi.NDIlib_find_destroy(pNDI_find);

		
		
		NDIlib_tally_t tally_state = new NDIlib_tally_t();
		tally_state.on_program = true;
		tally_state.on_preview = false;
		// Marks this receiver as on program with the sender.
		ndi.NDIlib_recv_set_tally(pNDI_recv, tally_state);

		// initNDI is itself called from readFromStream, so when the receiver was created the first
		// event captures twice: once here and once when control returns to the caller.
		readFromStream();
	}
	
	
	public void readFromStream()  {
		if (keepAlive == false) {
			// Shutdown path, taken on the first read after keepAlive was cleared; keepRunning then
			// stops requeuing.
			ndi.NDIlib_recv_destroy(pNDI_recv);
			ndi.NDIlib_destroy();
			return;
		}
		
		// The library and receiver are set up on the first read. Without a receiver the loop stops.
		if (pNDI_recv==null) initNDI();
		if (pNDI_recv==null) {
			keepAlive = false;
			return;
		}
		
		NDIlib_video_frame_v2_t video_frame = new NDIlib_video_frame_v2_t();
		NDIlib_audio_frame_v2_t audio_frame = new NDIlib_audio_frame_v2_t();
		NDIlib_metadata_frame_t metadata_frame = new NDIlib_metadata_frame_t ();

		// Waits up to 1000 ms for a frame; whatever type comes back, keepRunning queues the next
		// read right after.
		switch (ndi.NDIlib_recv_capture_v2(pNDI_recv, video_frame, null, null, 1000))
		{
			case C_NDIlib_frame_type_e.NDIlib_frame_type_none:
				System.out.println("NO DATA");
				break;
			
			case C_NDIlib_frame_type_e.NDIlib_frame_type_video:
				updateImage(video_frame);
				// The pixels have already been copied into image, so the library's buffer is
				// returned right away.
				ndi.NDIlib_recv_free_video_v2(pNDI_recv, video_frame);
				break;
			
			case C_NDIlib_frame_type_e.NDIlib_frame_type_audio:
				System.out.println("Audio data received " +audio_frame.no_samples+ " samples");
				ndi.NDIlib_recv_free_audio_v2(pNDI_recv, audio_frame);
				break;	
			
			case C_NDIlib_frame_type_e.NDIlib_frame_type_metadata:
				//in NDIlib_metadata_frame_t we can get data from the metadata stream
				System.out.println("Meta data received "+metadata_frame.p_data);
				ndi.NDIlib_recv_free_metadata(pNDI_recv, metadata_frame);
				break;
		}
	}
	

	public void updateImage(NDIlib_video_frame_v2_t frame) {
		// Reallocated on the first frame or when xres or yres change, for example on a switch from
		// 640x360 to 1920x1080.
		if (image == null || frame.xres != image.getWidth() || frame.yres != image.getHeight()) {
			image = new BufferedImage(frame.xres, frame.yres, BufferedImage.TYPE_INT_ARGB);
		}
		// Reads xres*yres ints as contiguous rows; for example, 640x360 gives 230400 ints. On a
		// little-endian machine, BGRA bytes read as one int form 0xAARRGGBB, matching
		// TYPE_INT_ARGB.
		int[] imageData = frame.p_data.getIntArray(0l, image.getWidth() * image.getHeight());
		
		WritableRaster raster = image.getRaster();
		raster.setDataElements(0, 0, image.getWidth(), image.getHeight(), imageData);
		// The actual drawing happens later in paintComponent, on this same thread.
		displayBox.repaint(displayBox.getVisibleRect());
		timecode.setText(""+frame.xres+"x"+frame.yres+" Timecode: "+frame.timecode);
	}
	
	

	 public static void main(String[] args) {
		 // Builds the window on the event thread, where the whole read loop then runs.
		 SwingUtilities.invokeLater(new Runnable() {			
			@Override
			public void run() {
				new JavaTest();
			}
		});
	}	
}
