/*
 * Counts the frames passed through frameEnd. Once a second or more has passed since the counting
 * window opened, it stores the rounded frames-per-second rate and opens a new window. getLastFps
 * returns 0 until the first window closes.
 */
package com.tallarix.ndi.renderutil;

/** Drop-in FPS meter. Call frameBegin/frameEnd around your draw. */
public final class FPSMeter {
    private long fpsStartMilliseconds = 0;
    private int frames = 0;
    private int lastFps = 0;
    private long beginMilliseconds = 0;

    public void frameBegin() {
        beginMilliseconds = System.currentTimeMillis();
    }

    public void frameEnd() {
        long now = System.currentTimeMillis();
        if (beginMilliseconds != 0) {
            beginMilliseconds = 0;
        }
        if (fpsStartMilliseconds == 0) {
            fpsStartMilliseconds = now;
        }
        frames++;
        double window = now - fpsStartMilliseconds;
        if (window >= 1000) {
            // For example, 61 frames over 1017 ms gives round(61 × 1000 / 1017) = 60.
            lastFps = (int) Math.round(frames * (1000.0 / window));
            fpsStartMilliseconds = now;
            frames = 0;
        }
    }

    public int getLastFps() {
        return lastFps;
    }
}
