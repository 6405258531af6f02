/*
 * Gathers stale checking, frame picking, layout planning, cache and drawing helpers into one class
 * of static methods. Each method passes its arguments straight to StaleChecker, FramePicker,
 * LayoutPlanner, CacheDecider or DrawingUtils and returns that result unchanged. A FramePick's src
 * and aspect match the PlanParameters fields, and drawScaled takes the Layout that plan returns.
 * The private constructor keeps the class from being instantiated or subclassed outside itself.
 */
package com.tallarix.ndi.renderutil;

import com.tallarix.ndi.INDIImage;
import com.tallarix.ndi.INDIReceiver;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

import javax.swing.JComponent;

/** Collection of small utilities to keep your draw code lean. */
public abstract class NDIDraw {
    private NDIDraw() {
    }

    // ===== Re-export focused helpers for a single surface =====

    // StaleChecker
    public static boolean isStale(INDIReceiver receiver, long maxAgeMs) {
        // Reports stale when the receiver is null, has no positive last receive time, or its last
        // frame is more than maxAgeMs old.
        return StaleChecker.isStale(receiver, maxAgeMs);
    }

    // StaleChecker
    public static boolean isStale(INDIReceiver receiver) {
        // Uses StaleChecker.DEFAULT_STALE_MS as the age limit.
        return StaleChecker.isStale(receiver);
    }

    // FramePicker
    public static BufferedImage getAltImageFrom(JComponent c) {
        return FramePicker.getAltImageFrom(c);
    }

    // FramePicker
    public static FramePicker.FramePick pickFrame(INDIImage ndiImage, INDIReceiver receiver,
            Object altImagePropertyOrNull) {
        // The returned pick's src may be null; plan returns null for such a src.
        return FramePicker.pickFrame(ndiImage, receiver, altImagePropertyOrNull);
    }

    // LayoutPlanner
    public static LayoutPlanner.Layout plan(LayoutPlanner.PlanParameters params) {
        return LayoutPlanner.plan(params);
    }

    // CacheDecider
    public static boolean significantDownscale(int srcW, int srcH, int dw, int dh, double threshold) {
        return CacheDecider.significantDownscale(srcW, srcH, dw, dh, threshold);
    }

    // CacheDecider
    public static VolatileImage tryAcquireShared(CacheDecider.CacheRequest request) {
        return CacheDecider.tryAcquireShared(request);
    }

    // DrawingUtils
    public static void clearBands(DrawingUtils.ClearBandsParams params) {
        DrawingUtils.clearBands(params);
    }

    // DrawingUtils
    public static void drawScaled(Graphics2D g, BufferedImage src, LayoutPlanner.Layout layout,
            Boolean highQuality, VolatileSurface vSurf) {
        DrawingUtils.drawScaled(g, src, layout, highQuality, vSurf);

    }

    // DrawingUtils
    public static void drawOverlayLine(Graphics2D g, String text, int x, int baselineY) {
        DrawingUtils.drawOverlayLine(g, text, x, baselineY);
    }

    // DrawingUtils
    public static void drawOverlays(Graphics2D g, DrawingUtils.OverlayOptions options) {
        DrawingUtils.drawOverlays(g, options);
    }
}
