package com.tallarix.ndi;

/**
 * Minimal registrar used to track allocated resources for deterministic
 * cleanup.
 */
public interface CleanupRegistrar {
    /**
     * Resources passed here are tracked so they can all be closed together later.
     */
    void register(AutoCloseable resource);
}
