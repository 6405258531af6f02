/*
 * Turns a source image, an optional aspect or source window, and a component size with insets into
 * a Layout that says which source pixels to draw and where they land. plan runs four steps in
 * order: pick a source region, size and place the destination inside the insets according to the
 * fill mode, clip the region to the image, then trim the destination by the clipped share.
 * PlanParameters and Layout are immutable and built through their Builders, and any builder field
 * left unset keeps the Java default of 0 or null.
 */
package com.tallarix.ndi.renderutil;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public final class LayoutPlanner {
    private LayoutPlanner() {
    }

    /**
     * These are the inputs to plan. A null src makes plan return null, and null insets count as
     * zero. fillMode is matched case-insensitively against "crop" and "both"; any other value,
     * null included, fits the whole region.
     */
    public static final class PlanParameters {
        public final int compW, compH;
        public final Insets insets;
        public final BufferedImage src;
        public final Rectangle window;
        public final Dimension windowNorm;
        public final float aspect;
        public final String fillMode;

        private PlanParameters(Builder builder) {
            this.compW = builder.compW;
            this.compH = builder.compH;
            this.insets = builder.insets;
            this.src = builder.src;
            this.window = builder.window;
            this.windowNorm = builder.windowNorm;
            this.aspect = builder.aspect;
            this.fillMode = builder.fillMode;
        }

        public static class Builder {
            private int compW, compH;
            private Insets insets;
            private BufferedImage src;
            private Rectangle window;
            private Dimension windowNorm;
            private float aspect;
            private String fillMode;

            public Builder compW(int compW) {
                this.compW = compW;
                return this;
            }

            public Builder compH(int compH) {
                this.compH = compH;
                return this;
            }

            public Builder insets(Insets insets) {
                this.insets = insets;
                return this;
            }

            public Builder src(BufferedImage src) {
                this.src = src;
                return this;
            }

            public Builder window(Rectangle window) {
                this.window = window;
                return this;
            }

            public Builder windowNorm(Dimension windowNorm) {
                this.windowNorm = windowNorm;
                return this;
            }

            public Builder aspect(float aspect) {
                this.aspect = aspect;
                return this;
            }

            public Builder fillMode(String fillMode) {
                this.fillMode = fillMode;
                return this;
            }

            public PlanParameters build() {
                return new PlanParameters(this);
            }
        }
    }

    /**
     * This is the result of plan: the source rectangle to copy and its destination rectangle in
     * component coordinates. availW and availH are each at least 1.
     */
    public static final class Layout {
        // source rect
        public final int sx, sy, sw, sh;
        // destination rect (top-left + size)
        public final int dx, dy, dw, dh;
        // available area inside insets
        public final int availW, availH;

        private Layout(Builder builder) {
            this.sx = builder.sx;
            this.sy = builder.sy;
            this.sw = builder.sw;
            this.sh = builder.sh;
            this.dx = builder.dx;
            this.dy = builder.dy;
            this.dw = builder.dw;
            this.dh = builder.dh;
            this.availW = builder.availW;
            this.availH = builder.availH;
        }

        public static class Builder {
            private int sx, sy, sw, sh;
            private int dx, dy, dw, dh;
            private int availW, availH;

            public Builder sx(int sx) {
                this.sx = sx;
                return this;
            }

            public Builder sy(int sy) {
                this.sy = sy;
                return this;
            }

            public Builder sw(int sw) {
                this.sw = sw;
                return this;
            }

            public Builder sh(int sh) {
                this.sh = sh;
                return this;
            }

            public Builder dx(int dx) {
                this.dx = dx;
                return this;
            }

            public Builder dy(int dy) {
                this.dy = dy;
                return this;
            }

            public Builder dw(int dw) {
                this.dw = dw;
                return this;
            }

            public Builder dh(int dh) {
                this.dh = dh;
                return this;
            }

            public Builder availW(int availW) {
                this.availW = availW;
                return this;
            }

            public Builder availH(int availH) {
                this.availH = availH;
                return this;
            }

            public Layout build() {
                return new Layout(this);
            }
        }
    }

    /**
     * Holds the source region before clipping; when it comes from a window, it may reach past the
     * image or start at negative coordinates.
     */
    private static class SourceROI {
        int sx, sy, sw, sh;
    }

    /**
     * Holds the region after clipping, plus how many source pixels were cut from each side; those
     * counts are later used to trim the destination.
     */
    private static class ClippedSource {
        int sx, sy, sw, sh;
        int overL, overT, overR, overB;
    }

    /**
     * Returns null when there is no image, the window maps to an empty region, or clipping leaves
     * nothing. Placement is sized from the unclipped ROI, so adjustDestinationForClipping trims
     * away the clipped share instead of refitting the remainder.
     */
    public static Layout plan(PlanParameters params) {
        BufferedImage src = params.src;
        if (src == null)
            return null;

        Insets insets = params.insets != null ? params.insets : new Insets(0, 0, 0, 0);
        // Both values are clamped to at least 1, so the fit ratios stay positive even when the
        // insets fill or exceed the component.
        int availW = Math.max(1, params.compW - (insets.left + insets.right));
        int availH = Math.max(1, params.compH - (insets.top + insets.bottom));

        // Initialize source ROI
        SourceROI sourceROI = initializeSourceROI(src, params.aspect, params.window, params.windowNorm);
        if (sourceROI == null)
            return null;

        // Calculate destination placement
        Rectangle destPlacement = calculateDestinationPlacement(availW, availH, sourceROI.sw, sourceROI.sh,
                params.fillMode, insets.left, insets.top);

        // Clip source to image bounds
        ClippedSource clipped = clipSourceToBounds(src, sourceROI.sx, sourceROI.sy, sourceROI.sw, sourceROI.sh);
        // This happens when the region lies wholly outside the image. For example, a window
        // starting at x = 2000 on a 1920-wide image clips to sx 1920 and sw 0.
        if (clipped.sw <= 0 || clipped.sh <= 0)
            return null;

        // Adjust destination rectangle
        Rectangle adjustedDest = adjustDestinationForClipping(destPlacement, sourceROI, clipped);

        return new Layout.Builder()
                .sx(clipped.sx).sy(clipped.sy).sw(clipped.sw).sh(clipped.sh)
                .dx(adjustedDest.x).dy(adjustedDest.y).dw(adjustedDest.width).dh(adjustedDest.height)
                .availW(availW).availH(availH)
                .build();
    }

    private static SourceROI initializeSourceROI(BufferedImage src, float aspect, Rectangle window,
            Dimension windowNorm) {
        SourceROI roi = new SourceROI();
        roi.sx = 0;
        roi.sy = 0;
        roi.sw = src.getWidth();
        roi.sh = src.getHeight();

        // The crop keeps the full width and takes, from the top, the height that gives the
        // requested width-to-height ratio. For example, a 1920x1088 image with aspect 16/9 gives
        // round(1920 / 1.7778) = 1080 rows.
        if (aspect > 0f) {
            int shTarget = Math.max(1, Math.round(roi.sw / aspect));
            if (shTarget <= src.getHeight()) {
                roi.sh = shTarget;
            } else {
                // When the needed height exceeds the image, as with aspect 1.0 on a 1920x1080
                // image (1920 rows needed), the whole image is used uncropped.
                roi.sx = 0;
                roi.sw = src.getWidth();
                roi.sh = src.getHeight();
            }
        }

        // A window replaces the aspect crop entirely. It is in windowNorm units when both
        // dimensions are positive, otherwise in source pixels; e.g. x = 480 in a 960-wide norm on
        // a 1920-wide image gives sx = 960. It may reach past the image, which clipSourceToBounds
        // clips.
        if (window != null) {
            double fx = 1.0, fy = 1.0;
            if (windowNorm != null && windowNorm.width > 0 && windowNorm.height > 0) {
                fx = src.getWidth() / (double) windowNorm.width;
                fy = src.getHeight() / (double) windowNorm.height;
            }
            roi.sx = (int) Math.round(window.x * fx);
            roi.sy = (int) Math.round(window.y * fy);
            roi.sw = (int) Math.round(window.width * fx);
            roi.sh = (int) Math.round(window.height * fy);
            // A window that rounds to a zero or negative width or height gives no region, and plan
            // then returns null.
            if (roi.sw <= 0 || roi.sh <= 0) {
                return null;
            }
        }
        return roi;
    }

    private static Rectangle calculateDestinationPlacement(int availW, int availH, int sw, int sh, String fillMode,
            int insetX, int insetY) {
        // These are the scale factors that fit the region's width and height to the available
        // area.
        double rw = availW / (double) sw;
        double rh = availH / (double) sh;
        boolean crop = "crop".equalsIgnoreCase(fillMode);
        boolean both = "both".equalsIgnoreCase(fillMode);

        int dw, dh, dx, dy;
        // The "both" mode stretches the image to the full available area, ignoring the source
        // ratio.
        if (both) {
            dw = availW;
            dh = availH;
            dx = insetX;
            dy = insetY;
        } else {
            // The default takes the smaller ratio so the whole region fits; crop takes the larger
            // ratio so the area is filled and the excess hangs past it. For example, 1920x1080
            // into 800x600 gives rw 0.4167 and rh 0.5556. Fit then yields 800x450 at a y offset of
            // 75, while crop yields 1067x600 at an x offset of -133.
            double ratio = crop ? Math.max(rw, rh) : Math.min(rw, rh);
            // Each side is at least 1 pixel, so a tiny ratio still produces a drawable rectangle.
            dw = Math.max(1, (int) Math.round(sw * ratio));
            dh = Math.max(1, (int) Math.round(sh * ratio));
            dx = insetX + (availW - dw) / 2;
            dy = insetY + (availH - dh) / 2;
        }
        return new Rectangle(dx, dy, dw, dh);
    }

    private static ClippedSource clipSourceToBounds(BufferedImage src, int sx, int sy, int sw, int sh) {
        int srcW = src.getWidth();
        int srcH = src.getHeight();

        ClippedSource clipped = new ClippedSource();
        // These record how far the region overhangs each image edge, and are 0 on any side that
        // lies inside the image.
        clipped.overL = Math.max(0, -sx);
        clipped.overT = Math.max(0, -sy);
        clipped.overR = Math.max(0, (sx + sw) - srcW);
        clipped.overB = Math.max(0, (sy + sh) - srcH);

        // For example, on a 1920-wide image, sx = -100 and sw = 400 give overL 100, overR 0,
        // clipped sx 0 and clipped sw 300.
        clipped.sx = Math.min(Math.max(sx, 0), srcW);
        clipped.sy = Math.min(Math.max(sy, 0), srcH);
        clipped.sw = Math.max(0, Math.min(sw - clipped.overL - clipped.overR, srcW - clipped.sx));
        clipped.sh = Math.max(0, Math.min(sh - clipped.overT - clipped.overB, srcH - clipped.sy));

        return clipped;
    }

    private static Rectangle adjustDestinationForClipping(Rectangle destPlacement, SourceROI sourceROI,
            ClippedSource clipped) {
        // These are destination pixels per source pixel of the unclipped region, so each clipped
        // source pixel removes its share of the destination.
        double sxScale = destPlacement.width / (double) sourceROI.sw;
        double syScale = destPlacement.height / (double) sourceROI.sh;

        // Continuing the example, a 400-wide region placed 800 wide has a scale of 2. Its 100
        // clipped pixels move dx right by 200 and reduce dw to 600.
        int adjustedDx = destPlacement.x + (int) Math.round(clipped.overL * sxScale);
        int adjustedDy = destPlacement.y + (int) Math.round(clipped.overT * syScale);
        int adjustedDw = Math.max(1,
                destPlacement.width - (int) Math.round((clipped.overL + clipped.overR) * sxScale));
        int adjustedDh = Math.max(1,
                destPlacement.height - (int) Math.round((clipped.overT + clipped.overB) * syScale));

        return new Rectangle(adjustedDx, adjustedDy, adjustedDw, adjustedDh);
    }
}
