/*
 * Owns one background thread that runs the receive task, starting a new one only when no live
 * thread exists, and offers a closed flag plus an interrupt for stopping it.
 */
package com.tallarix.ndi.enhanced.impl;

import com.tallarix.ndi.enhanced.RxThreadManager;

public class RxThreadManagerImpl implements RxThreadManager {
    private final Runnable rxTask;
    private Thread readThread;
    private volatile boolean closed = false;

    public RxThreadManagerImpl(Runnable rxTask) {
        this.rxTask = rxTask;
    }

    @Override
    public void startRxThread() {
        // A thread that has finished is replaced, so the task can be restarted after it exits; a
        // live thread is left untouched.
        if (readThread == null || !readThread.isAlive()) {
            readThread = new Thread(this.rxTask, "NDIReceiverEnhanced-Rx");
            readThread.setDaemon(true);
            readThread.setPriority(Thread.MIN_PRIORITY);
            readThread.start();
        }
    }

    @Override
    public void stopRxThread() {
        this.closed = true;
        if (readThread != null) {
            readThread.interrupt();
        }
    }

    @Override
    public boolean isRxThreadAlive() {
        if (readThread != null && readThread.isAlive()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isClosed() {
        return this.closed;
    }
}
