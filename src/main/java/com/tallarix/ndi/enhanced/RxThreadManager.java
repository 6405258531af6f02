/*
 * Starts, stops and reports liveness of the receiver's background receive thread.
 */
package com.tallarix.ndi.enhanced;

public interface RxThreadManager {
    void startRxThread();
    void stopRxThread();
    boolean isRxThreadAlive();
}
