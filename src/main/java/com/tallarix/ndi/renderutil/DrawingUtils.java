/*
 * Holds static helpers that draw a cropped source region scaled into a destination rectangle, fill
 * the background bands around that rectangle, and stack text overlays, each over a solid black
 * box. Parameters arrive as immutable objects filled by builders. drawOverlays places lines from
 * the bottom upward: image size first, then timecode 16 pixels higher, while the source label sits
 * at a fixed baseline near the top. Composite and rendering hints set here stay on the caller's
 * Graphics2D after each call returns.
 */
package com.tallarix.ndi.renderutil;

import com.tallarix.ndi.INDIImage;
import com.tallarix.ndi.NDISource;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Drawing and overlay helpers (no selection/cropping logic).
 *
 * <p>Centralizes scaled image drawing, band clearing, and HUD overlays
 * (including optional FPS text next to the timecode).</p>
 */
public final class DrawingUtils {
	
	/**
	 * Private, so this holder of static helpers cannot be instantiated.
	 */
	private DrawingUtils() {
		super();
	}

	/**
	 * Overlay configuration (immutable).
	 */
	public static final class OverlayOptions {
        public final boolean showName;
        public final boolean showSrc;
        public final boolean showTimecode;
        public final boolean showImageSize;
        public final int imgW;
        public final int imgH;
        /**
         * drawOverlays reads only totalH, to put the first bottom line's baseline 6 pixels above
         * the lower edge.
         */
        public final int totalW;
        public final int totalH;
        public final INDIImage ndiImage;
        public final NDISource source;
        /**
         * FPS text is appended only when this is true and lastFps is above zero; rxFps is printed
         * next to it without its own check.
         */
        public final boolean showLastFPS;
        public final int lastFps;
        public final int rxFps;
        private OverlayOptions(Builder builder) {
            this.showName = builder.showName;
            this.showSrc = builder.showSrc;
            this.showTimecode = builder.showTimecode;
            this.showImageSize = builder.showImageSize;
            this.imgW = builder.imgW;
            this.imgH = builder.imgH;
            this.totalW = builder.totalW;
            this.totalH = builder.totalH;
            this.ndiImage = builder.ndiImage;
            this.source = builder.source;
            this.showLastFPS = builder.showLastFPS;
            this.lastFps = builder.lastFps;
            this.rxFps = builder.rxFps;
        }
        /**
         * Any setter left uncalled keeps the Java default of false, 0 or null; for example,
         * omitting lastFps leaves 0, which suppresses the FPS text.
         */
        public static class Builder {
            private boolean showName;
            private boolean showSrc;
            private boolean showTimecode;
            private boolean showImageSize;
            private int imgW;
            private int imgH;
            private int totalW;
            private int totalH;
            private INDIImage ndiImage;
            private NDISource source;
            private boolean showLastFPS;
            private int lastFps;
            private int rxFps;
            public Builder showName(boolean showName) { this.showName = showName; return this; }
            public Builder showSrc(boolean showSrc) { this.showSrc = showSrc; return this; }
            public Builder showTimecode(boolean showTimecode) { this.showTimecode = showTimecode; return this; }
            public Builder showImageSize(boolean showImageSize) { this.showImageSize = showImageSize; return this; }
            public Builder imgW(int imgW) { this.imgW = imgW; return this; }
            public Builder imgH(int imgH) { this.imgH = imgH; return this; }
            public Builder totalW(int totalW) { this.totalW = totalW; return this; }
            public Builder totalH(int totalH) { this.totalH = totalH; return this; }
            public Builder ndiImage(INDIImage ndiImage) { this.ndiImage = ndiImage; return this; }
            public Builder source(NDISource source) { this.source = source; return this; }
            public Builder showLastFPS(boolean showLastFPS) { this.showLastFPS = showLastFPS; return this; }
            public Builder lastFps(int lastFps) { this.lastFps = lastFps; return this; }
            public Builder rxFps(int rxFps) { this.rxFps = rxFps; return this; }
            public OverlayOptions build() {
                return new OverlayOptions(this);
            }
        }
	}

	/**
	 * dx, dy, dw and dh give the image rectangle inside a totalW by totalH area; the bands are
	 * everything outside it.
	 */
	public static final class ClearBandsParams {
        public final Graphics2D g;
        public final Color bg;
        public final int dx;
        public final int dy;
        public final int dw;
        public final int dh;
        public final int totalW;
        public final int totalH;
        private ClearBandsParams(Builder builder) {
            this.g = builder.g;
            this.bg = builder.bg;
            this.dx = builder.dx;
            this.dy = builder.dy;
            this.dw = builder.dw;
            this.dh = builder.dh;
            this.totalW = builder.totalW;
            this.totalH = builder.totalH;
        }
        public static class Builder {
            private Graphics2D g;
            private Color bg;
            private int dx;
            private int dy;
            private int dw;
            private int dh;
            private int totalW;
            private int totalH;
            public Builder g(Graphics2D g) { this.g = g; return this; }
            public Builder bg(Color bg) { this.bg = bg; return this; }
            public Builder dx(int dx) { this.dx = dx; return this; }
            public Builder dy(int dy) { this.dy = dy; return this; }
            public Builder dw(int dw) { this.dw = dw; return this; }
            public Builder dh(int dh) { this.dh = dh; return this; }
            public Builder totalW(int totalW) { this.totalW = totalW; return this; }
            public Builder totalH(int totalH) { this.totalH = totalH; return this; }
            public ClearBandsParams build() {
                return new ClearBandsParams(this);
            }
        }
	}

    /**
     * Clears only the non-image bands (left, right, top, bottom).
     * Uses SRC composition for crisp edges.
     */
    public static void clearBands(ClearBandsParams params) {
        final Graphics2D g = params.g;
        // Src replaces the destination pixels with the background colour, alpha included, rather
        // than blending over what was there.
        g.setComposite(AlphaComposite.Src);
        g.setColor(params.bg);
        // Left
        if (params.dx > 0) g.fillRect(0, 0, params.dx, params.totalH);
        // Right
        int rightW = params.totalW - (params.dx + params.dw);
        // The side bands span the full height, so the top and bottom bands need only the image's
        // width. Example: totalW 1920, dx 240 and dw 1440 give rightW 240, filled from x 1680. If
        // the image reaches or passes an edge, the band is zero or negative and is skipped.
        if (rightW > 0) g.fillRect(params.dx + params.dw, 0, rightW, params.totalH);
        // Top
        if (params.dy > 0) g.fillRect(params.dx, 0, params.dw, params.dy);
        // Bottom
        int botH = params.totalH - (params.dy + params.dh);
        // Example: totalH 1080, dy 60 and dh 960 give botH 60, starting at y 1020.
        if (botH > 0) g.fillRect(params.dx, params.dy + params.dh, params.dw, botH);
    }

    /**
     * Draw the image region scaled to {@link LayoutPlanner.Layout#dw}/{@link LayoutPlanner.Layout#dh}.
     *
     * <p>If a {@link VolatileSurface} ({@code vSurf}) is provided, it is used to
     * render a crisp snapshot at the destination size, then painted. Otherwise
     * the source is drawn directly with the chosen interpolation.</p>
     */
    public static void drawScaled(
            Graphics2D g,
            BufferedImage src,
            LayoutPlanner.Layout L,
            boolean highQuality,
            VolatileSurface vSurf
    ) {
        // Drawn under the image's monitor, so a frame writer does not overwrite it meanwhile.
        synchronized (src) {
            // Snapshot path: the crop rectangle sx, sy, sw, sh is rendered at dw by dh into the
            // surface, which is then drawn unscaled at dx, dy.
            if (vSurf != null) {
                var srcRect = new Rectangle(L.sx, L.sy, L.sw, L.sh);
                var dstDim = new Dimension(L.dw, L.dh);
                vSurf.renderScaled(src, srcRect, dstDim, highQuality);
                g.drawImage(vSurf.getImage(), L.dx, L.dy, null);
            } else {
                // highQuality picks bilinear smoothing; otherwise nearest neighbour, which is
                // cheaper but blockier.
                var hint = highQuality ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                                       : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
                // Copies the frame's pixels as they are, so nothing painted beneath shows through.
                g.setComposite(AlphaComposite.Src);
                // The second corner of each rectangle is exclusive. Example: sx 100 with sw 800
                // reads columns 100 to 900, and dx 0 with dw 1280 writes 0 to 1280, a 1.6 times
                // stretch.
                g.drawImage(
                    src,
                    L.dx, L.dy, L.dx + L.dw, L.dy + L.dh,   // destination
                    L.sx, L.sy, L.sx + L.sw, L.sy + L.sh,   // source
                    null
                );
            }
        }
    }

    /**
     * Draws a line of text with a solid background box (for readability).
     */
    public static void drawOverlayLine(Graphics2D g, String text, int x, int baselineY) {
        FontMetrics fm = g.getFontMetrics();
        // The text height is ascent plus descent, so the box also covers descenders below the
        // baseline.
        int asc = fm.getAscent(), desc = fm.getDescent();
        int th = asc + desc;
        int tw = fm.stringWidth(text);

        final int pad = 3;
        g.setComposite(AlphaComposite.Src);
        g.setColor(Color.BLACK);
        // Example: ascent 12, descent 3, width 50, x 6 and baseline 100 give a box at (3, 85)
        // sized 56 by 21, which is the text plus a 3 pixel margin on every side.
        g.fillRect(x - pad, baselineY - asc - pad, tw + 2 * pad, th + 2 * pad);

        // SrcOver lets antialiased glyph edges blend into the black box instead of replacing it.
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(Color.WHITE);
        g.drawString(text, x, baselineY);
    }

    /**
     * Renders optional overlays (name/URL line, image size, timecode + FPS).
     * Layout‑agnostic and reusable by any component.
     */
    public static void drawOverlays(Graphics2D g, OverlayOptions options) {
        // Returns before touching the Graphics2D when no overlay is enabled, so the antialiasing
        // hint is then left unchanged.
        if (!options.showName && !options.showSrc && !options.showTimecode && !options.showImageSize) return;

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // y is the running baseline; each drawn bottom line returns it moved 16 pixels up for the
        // next line.
        int y = options.totalH - 6;

        y = drawImageSizeOverlay(g, options, y);
        y = drawTimecodeOverlay(g, options, y);
        drawSourceOverlay(g, options);
    }

    private static int drawImageSizeOverlay(Graphics2D g, OverlayOptions options, int y) {
        if (options.showImageSize) {
            drawOverlayLine(g, options.imgW + "x" + options.imgH, 6, y);
            // The fixed 16 pixel step assumes a line with its padding fits; a larger font would
            // make stacked boxes overlap.
            y -= 16;
        }
        return y;
    }

    private static int drawTimecodeOverlay(Graphics2D g, OverlayOptions options, int y) {
        // A timecode needs a frame; with ndiImage null, no line is drawn and y comes back
        // unchanged.
        if (options.showTimecode && options.ndiImage != null) {
            String tc = String.valueOf(options.ndiImage.getTimecode());
            // Optional on-screen FPS (draw only if already tracked by caller)
            String tcText = buildTimecodeText(tc, options);
            drawOverlayLine(g, tcText, 6, y);
            y -= 16;
        }
        return y;
    }

    private static String buildTimecodeText(String tc, OverlayOptions options) {
        // Example: lastFps 30 and rxFps 29 turn timecode T into "T   30fps(paint)   29fps(rx)".
        if (options.lastFps > 0 && options.showLastFPS) {
            return tc + "   " + options.lastFps + "fps(paint)   " + options.rxFps + "fps(rx)";
        }
        return tc;
    }

    private static void drawSourceOverlay(Graphics2D g, OverlayOptions options) {
        if (options.showName || options.showSrc) {
            String label = buildSourceLabel(options);
            if (!label.isEmpty()) {
                // Fixed at baseline 18 from the top, independent of how many bottom lines were
                // stacked.
                drawOverlayLine(g, label, 6, 18);
            }
        }
    }

    private static String buildSourceLabel(OverlayOptions options) {
        // A null source yields an empty label, which drawSourceOverlay then skips.
        if (options.source == null) return "";
        String label = "";
        if (options.showName && options.source.getName() != null) {
            label = options.source.getName();
        }
        if (options.showSrc && options.source.getUrl() != null) {
            String url = options.source.getUrl();
            // Example: name "CAM" and URL "u" give "CAM : u". If the name is hidden, null or
            // empty, the URL stands alone.
            label = label.isEmpty() ? url : (label + " : " + url);
        }
        return label;
    }
}
