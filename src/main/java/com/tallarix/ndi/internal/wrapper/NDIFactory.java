package com.tallarix.ndi.internal.wrapper;

import com.sun.jna.Native;
import com.sun.jna.Platform;

/**
 * Use this class to reuse a shared instance of {@link NDIInterface}.
 */
public class NDIFactory {
	/**
	 * Once initialization has failed, getNDI returns null on every later call without trying
	 * again.
	 */
	private static boolean failed = false;
	private static NDIInterface shared;

	/**
	 * Shuts the native library down and drops the shared instance, so the next getNDI call
	 * initializes the library again.
	 */
	public static void destroyNDI() {
		if (shared!=null) {
			shared.NDIlib_destroy();
			shared = null;
		}
	}

    /**
     * Access the current instance of the native NDI library.
     * @return the current instance of the native NDI library, or null on failure
     */
	public static NDIInterface getNDI() {
		if (failed) return null;
		if (shared==null) {
			// The library file is chosen by operating system and, on Windows, by word size. On any
			// other platform shared stays null, and because failed stays false the next call tries
			// again.
			if (Platform.isWindows()) {
				if (!Platform.is64Bit()) {
					shared = Native.loadLibrary("Processing.NDI.Lib.x86.dll", NDIInterface.class);
				} else {
					shared = Native.loadLibrary("Processing.NDI.Lib.x64.dll", NDIInterface.class);
				}
			} else if (Platform.isMac()) {
				shared = Native.loadLibrary("libndi.dylib", NDIInterface.class);
			} else if (Platform.isLinux()) {
				if (!Platform.is64Bit()) {
					shared = Native.loadLibrary("libndi.so", NDIInterface.class);
				} else {
					shared = Native.loadLibrary("libndi.so", NDIInterface.class);
				}
			}
			if (shared == null) {
				System.out.println("NULL LIBRARY RETURNED");
			} else if (!shared.NDIlib_initialize()) {
				System.out.println("UNABLE TO INIT LIBRARY!");
				shared = null;
				failed = true;
			}
		}

		return shared;
	}

}
