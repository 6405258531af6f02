/*
 * Tries to unblock a capture stalled past a millisecond limit.
 */
package com.tallarix.ndi.enhanced;

public interface WatchdogService {
    boolean watchdogUnblockIfCaptureStuck(long maxBlockMillis);
}
