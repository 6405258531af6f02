/*
 * Detects a capture that has stayed in the native call longer than a limit, and recycles the
 * receiver by closing the current source and setting the same source again.
 */
package com.tallarix.ndi.enhanced.impl;

import com.tallarix.ndi.enhanced.CaptureService;
import com.tallarix.ndi.enhanced.SourceManager;
import com.tallarix.ndi.enhanced.WatchdogService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchdogServiceImpl implements WatchdogService {
    private static final Logger log = LoggerFactory.getLogger(WatchdogServiceImpl.class);
    private final SourceManager sourceManager;
    private final CaptureService captureService;

    public WatchdogServiceImpl(SourceManager sourceManager, CaptureService captureService) {
        this.sourceManager = sourceManager;
        this.captureService = captureService;
    }

    @Override
    public boolean watchdogUnblockIfCaptureStuck(long maxBlockMillis) {
        // Requires captureService to be a CaptureServiceImpl; any other implementation throws
        // ClassCastException here.
        long enter = ((CaptureServiceImpl) captureService).getCaptureEnter();
        if (!((CaptureServiceImpl) captureService).isInNative() || enter == 0) return false;
        long elapsed = System.currentTimeMillis() - enter;
        // Example: capture entered at 10000 ms, now 15500 ms, limit 5000 gives elapsed 5500, which
        // exceeds the limit and recycles; an elapsed time of exactly 5000 does not.
        if (elapsed <= maxBlockMillis) return false;
        log.warn("NDI receiver capture appears stuck for {} ms; recycling", elapsed);
        sourceManager.closeCurrentSource();
        try {
            if (sourceManager.getSource() != null) {
                sourceManager.setSource(sourceManager.getSource());
            }
        } catch (IOException ioe) {
            log.warn("Failed to recreate NDI receiver after stuck capture", ioe);
        }
        // Returns true once recycling was attempted, even when recreating the receiver failed and
        // was only logged.
        return true;
    }
}
