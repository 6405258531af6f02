/*
 * Discovers NDI sources through the native finder API. In shared mode the constructor creates one
 * finder that every search reuses until close. Otherwise each search builds a finder with extra
 * IPs (given, or the host's non-loopback IPv4 addresses), waits, reads the current sources and
 * destroys it. Results are copied into NDISource objects.
 */
package com.tallarix.ndi;

import com.tallarix.ndi.internal.wrapper.NDIFactory;
import com.tallarix.ndi.internal.wrapper.NDIInterface;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_find_create_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_source_t;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

public class NDIFinder {

	private NDIInterface ndi;
	private Pointer sharedFinder = null;
	/**
	 * When true, one native finder lives from construction to close, and ndi is set in the
	 * constructor.
	 */
	private boolean leaveFinderOpen = false;

	public NDIFinder() {
		this(false);
	}

	public NDIFinder(boolean leaveFinderOpen) {
		this.leaveFinderOpen = leaveFinderOpen;
		if (leaveFinderOpen) {
			ndi = NDIFactory.getNDI();
			NDIlib_find_create_t s = new NDIlib_find_create_t();
			s.show_local_sources = true;
			sharedFinder = ndi.NDIlib_find_create_v2(s);
		}
	}

	public void close() {
		// The native address is checked too, so a finder whose creation returned a zero handle is
		// not destroyed.
		if (sharedFinder != null && Pointer.nativeValue(sharedFinder) != 0) {
			ndi.NDIlib_find_destroy(sharedFinder);
			sharedFinder = null;
		}
	}

	protected String[] listLocalIPs() {
		Collection<String> list = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> enumeration = NetworkInterface
					.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface netint = enumeration
						.nextElement();
				if (!(netint.isVirtual())) {
					Enumeration<InetAddress> addresses = netint
							.getInetAddresses();
					while (addresses.hasMoreElements()) {
						InetAddress address = addresses
								.nextElement();
						if (address instanceof Inet4Address
								&& !address.isLoopbackAddress()) {
							list.add(address.getHostAddress());
						}
					}

				}
			}
		} catch (SocketException ex) {
			// Only the interface enumeration throws here, so a failure yields an empty array and
			// the finder gets no extra IPs.
			ex.printStackTrace();
		}
		return list.toArray(new String[list.size()]);

	}

	public NDISource[] findNDISources(int timeout) {
		return findNDISources(null, timeout);
	}

	public NDISource[] findNDISources(String[] ips, int timeout) {

		if (ndi == null) {
			ndi = NDIFactory.getNDI();
		}

		Pointer pNDI_find = null;
		if (!leaveFinderOpen) {
			NDIlib_find_create_t s = new NDIlib_find_create_t();
			s.show_local_sources = true;
			if (ips == null) {
				ips = listLocalIPs();
			}
			if (ips == null || ips.length == 0) {
				s.p_extra_ips = null;
			} else {
				// For example, ips {"A","B"} become "A,B".
				s.p_extra_ips = String.join(",", ips);
			}
			pNDI_find = ndi.NDIlib_find_create_v2(s);
		} else {
			pNDI_find = sharedFinder;
		}

		// A zero handle means creation failed, and an empty array is returned instead of null.
		if (Pointer.nativeValue(pNDI_find) == 0) {
			System.out.println("UNABLE TO CREATE FINDER");
			return new NDISource[0];
		}
		IntByReference noSources = new IntByReference();
		NDIlib_source_t currentSources = null;

		long start = System.currentTimeMillis();
		long spent = System.currentTimeMillis() - start;
		// The loop waits again until the whole timeout has passed, since the native wait can
		// return early when sources change. A timeout of 0 or less skips waiting and reads what
		// the finder already knows.
		while (spent < timeout) {
			long waitFor = timeout - spent;
			if (waitFor > 0) {
				ndi.NDIlib_find_wait_for_sources(pNDI_find, waitFor);
			}
			spent = System.currentTimeMillis() - start;
		}

		currentSources = ndi.NDIlib_find_get_current_sources(pNDI_find,
				noSources);
		int numberOfSources = noSources.getValue();
		if (numberOfSources == 0) {
			// Only a per-call finder is destroyed; the shared one stays open for later searches.
			if (!leaveFinderOpen) {
				ndi.NDIlib_find_destroy(pNDI_find);
			}
			return new NDISource[0];
		}

		NDIlib_source_t[] p_sources = new NDIlib_source_t[numberOfSources];
		currentSources.toArray(p_sources);
		NDISource[] returnSources = new NDISource[numberOfSources];

		for (int i = 0; i < returnSources.length; i++) {
			returnSources[i] = new NDISource(p_sources[i]);
		}

		// Destroying comes after the NDISource copies are made, as the native source list belongs
		// to the finder.
		if (!leaveFinderOpen) {
			ndi.NDIlib_find_destroy(pNDI_find);
		}
		return returnSources;
	}

}
