/*
 * Treats a receiver as stale when it is null, has no positive last receive time, or that time is
 * older than the limit. The default limit comes from the ndi.stale.ms system property, or 5000 ms,
 * and is read once at class load.
 */
package com.tallarix.ndi.renderutil;

import com.tallarix.ndi.INDIReceiver;

public final class StaleChecker {

    public static final long DEFAULT_STALE_MS = Long.getLong("ndi.stale.ms", 5000L);

    private StaleChecker() {
    }

    public static boolean isStale(INDIReceiver receiver, long maxAgeMs) {
        if (receiver == null)
            return true;

        long last = receiver.getLastReceiveTime();
        if (last <= 0)
            return true;

        return (System.currentTimeMillis() - last) > maxAgeMs;
    }

    public static boolean isStale(INDIReceiver receiver) {
        return isStale(receiver, DEFAULT_STALE_MS);
    }
}
