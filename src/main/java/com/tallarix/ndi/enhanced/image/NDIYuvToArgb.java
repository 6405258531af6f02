package com.tallarix.ndi.enhanced.image;

import com.sun.jna.Pointer;

/**
 * NDIYuvToArgb - Utility class for converting NDI video frames to ARGB format.
 * 
 * <p>This class provides thread-safe, optimized conversions from various NDI
 * pixel formats (BGRA, BGRX, UYVY, NV12) to ARGB packed integers. Uses 
 * thread-local buffers to minimize garbage collection and improve performance.</p>
 * 
 * <p>Key Features:</p>
 * <ul>
 *   <li>Thread-safe conversions using thread-local buffers</li>
 *   <li>Support for all major NDI pixel formats</li>
 *   <li>Memory-efficient processing with minimal allocations</li>
 * </ul>
 * 
 */
public final class NDIYuvToArgb {
	
	/**
	 * Static helpers only.
	 */
	private NDIYuvToArgb() {}

    // NDI FourCC codes, packed little-endian
    public static final int F_BGRA = fourCC('B','G','R','A');
    public static final int F_BGRX = fourCC('B','G','R','X');
    public static final int F_UYVY = fourCC('U','Y','V','Y');
    public static final int F_NV12 = fourCC('N','V','1','2');

    private static int fourCC(char a, char b, char c, char d) {
        // The first character goes in the low byte. 'B','G','R','A' gives 0x41524742, the value a
        // little-endian int holding those four bytes reads as.
        return (a&0xFF) | ((b&0xFF)<<8) | ((c&0xFF)<<16) | ((d&0xFF)<<24);
    }

    /**
     * Thread-local buffers shared across all conversion calls on a thread.
     * 
     * These buffers are reused across conversion methods to minimize allocations:
     * <ul>
     *   <li>{@link #TL_ROW}: Temporary row buffer for UYVY conversion</li>
     *   <li>{@link #TL_Y}: Y plane buffer for NV12 conversion</li>
     *   <li>{@link #TL_UV}: UV plane buffer for NV12 conversion</li>
     * </ul>
     * 
     */
	
    private static final ThreadLocal<byte[]> TL_ROW = new ThreadLocal<>();
    /**
     * Per-thread scratch arrays, so conversions on different threads never share them. They grow
     * but never shrink.
     */
    private static final ThreadLocal<byte[]> TL_Y = new ThreadLocal<>();
    private static final ThreadLocal<byte[]> TL_UV = new ThreadLocal<>();

     /**
     * Ensures a thread-local buffer is at least the required size.
     * 
     * @param tl The thread-local buffer to ensure
     * @param need The minimum required buffer size in bytes
     * @return The buffer, possibly resized
     */
    private static byte[] ensure(ThreadLocal<byte[]> tl, int need) {
        byte[] b = tl.get();
        // A larger array than needed is reused, so callers must index by their own sizes, never by
        // b.length.
        if (b == null || b.length < need) {
        	b = new byte[need];
            tl.set(b);
        }
        return b;
    }

    /**
     * Converts BGRA/BGRX pixel data to ARGB format.
     * 
     * <p>Optimized for two scenarios:</p>
     * <ul>
     *   <li><b>Contiguous data:</b> Direct memory copy when stride == width * 4</li>
     *   <li><b>Strided data:</b> Row-by-row copy when stride != width * 4</li>
     * </ul>
     * 
     * <p>For BGRX format, sets the alpha channel to 0xFF (opaque).</p>
     * 
     * @param src Source pixel data pointer
     * @param w Frame width in pixels
     * @param h Frame height in pixels
     * @param strideBytes Line stride in bytes (including padding)
     * @param outARGB Destination array for ARGB pixels
     * @param forceOpaque true to set alpha to 0xFF (for BGRX)
     */
    public static void copyBGRAWithStrideToARGB(Pointer src, int w, int h, int strideBytes,
                                                int[] outARGB, boolean forceOpaque) {
        // Contiguous rows: one bulk read of w*h ints covers the whole frame.
        if (strideBytes == w * 4) {
            // Contiguous data - can read directly
            src.read(0, outARGB, 0, w * h);
            if (forceOpaque) {
                for (int i = 0; i < w * h; i++) outARGB[i] |= 0xFF000000;
            }
        } else {
            // Strided data - copy row by row
            int dst = 0;
            for (int y = 0; y < h; y++) {
                // Only w ints are read per row. Any padding past w*4 bytes in the stride is
                // skipped.
                src.read((long) y * strideBytes, outARGB, dst, w);
                if (forceOpaque) {
                    for (int i = 0, j = dst; i < w; i++, j++) outARGB[j] |= 0xFF000000;
                }
                dst += w;
            }
        }
    }
    
    /**
     * Converts UYVY packed YUV format to ARGB.
     * 
     * <p>UYVY is a packed format where each 4 bytes represents 2 pixels:</p>
     * <ul>
     *   <li>Byte 0: U (chrominance blue)</li>
     *   <li>Byte 1: Y0 (luminance for pixel 0)</li>
     *   <li>Byte 2: V (chrominance red)</li>
     *   <li>Byte 3: Y1 (luminance for pixel 1)</li>
     * </ul>
     * 
     * <p>Uses fixed-point arithmetic for ITU-R BT.601 colorspace conversion.</p>
     * 
     * @param src Source UYVY data pointer
     * @param w Frame width in pixels
     * @param h Frame height in pixels
     * @param strideBytes Line stride in bytes
     * @param outARGB Destination array for ARGB pixels
     */
    public static void convertUYVYtoARGB(Pointer src, int w, int h, int strideBytes, int[] outARGB) {
        // The whole stride, padding included, is read into the row buffer. The buffer is sized to
        // the stride.
        byte[] row = ensure(TL_ROW, strideBytes);
        int dst = 0;
        
        for (int y = 0; y < h; y++) {
            src.read((long) y * strideBytes, row, 0, strideBytes);
            int sx = 0;
            
            // Each four-byte group yields two pixels that share U and V.
            for (int x = 0; x < w; x += 2) {
                int U  = row[sx + 0] & 0xFF;
                int Y0 = row[sx + 1] & 0xFF;
                int V  = row[sx + 2] & 0xFF;
                int Y1 = row[sx + 3] & 0xFF;
                sx += 4;

                outARGB[dst++] = yuvToARGB(Y0, U, V);
                // For odd w the last group's second pixel is discarded, keeping exactly w pixels
                // per output row.
                if (x + 1 < w) {
                    outARGB[dst++] = yuvToARGB(Y1, U, V);
                }
            }
        }
    }
    
    /**
     * Converts NV12 planar YUV format to ARGB.
     * 
     * <p>NV12 is a planar format with separate Y and UV planes:</p>
     * <ul>
     *   <li><b>Y plane:</b> Full resolution, 1 byte per pixel</li>
     *   <li><b>UV plane:</b> Half resolution, interleaved U and V bytes</li>
     * </ul>
     * 
     * <p>Uses fixed-point arithmetic for ITU-R BT.601 colorspace conversion.
     * U and V values are sampled from the UV plane for each pixel (no interpolation).</p>
     * 
     * 
     * @param src Source NV12 data pointer (Y plane followed by UV plane)
     * @param w Frame width in pixels
     * @param h Frame height in pixels
     * @param yStride Y plane line stride in bytes
     * @param outARGB Destination array for ARGB pixels
     */
    public static void convertNV12toARGB(Pointer src, int w, int h, int yStride, int[] outARGB) {
        // int arithmetic: the caller must keep yStride*h + yStride*((h+1)/2) within int range. The
        // UV plane is taken to follow the Y plane directly, with the same stride and (h+1)/2 rows,
        // so an odd last row has its own.
        int ySizeBytes = yStride * h;
        int uvStride = yStride, uvSizeBytes = uvStride * ((h+1)/2);

        byte[] yPlane = ensure(TL_Y,  ySizeBytes);
        byte[] uvPlane= ensure(TL_UV, uvSizeBytes);

        src.read(0, yPlane, 0, ySizeBytes);
        src.read(ySizeBytes, uvPlane, 0, uvSizeBytes);

        int dst = 0;
        for (int y = 0; y < h; y++) {
            int yRow = y * yStride;
            // Each UV row serves two Y rows.
            int uvRow= (y>>1) * uvStride;
            for (int x = 0; x < w; x++) {
                int Y  = yPlane[yRow + x] & 0xFF;
                // Each U,V pair serves two horizontal pixels. x&~1 finds the pair start: x=5 reads
                // bytes 4 and 5.
                int U  = uvPlane[uvRow + ((x & ~1) + 0)] & 0xFF;
                int V  = uvPlane[uvRow + ((x & ~1) + 1)] & 0xFF;
                outARGB[dst++] = yuvToARGB(Y,U,V);
            }
        }
    }
    
    /**
     * Converts YUV color values to packed ARGB format.
     * 
     * <p>Uses ITU-R BT.601 colorspace conversion with fixed-point arithmetic
     * for performance. The Y channel has 16 offset and U/V channels have 128 offset.</p>
     * 
     * <p>Formula:</p>
     * <pre>
     * C = max(Y - 16, 0)
     * D = U - 128
     * E = V - 128
     * R = clamp((298 * C + 409 * E + 128) >> 8)
     * G = clamp((298 * C - 100 * D - 208 * E + 128) >> 8)
     * B = clamp((298 * C + 516 * D + 128) >> 8)
     * </pre>
     * 
     */
    private static int yuvToARGB(int Y, int U, int V) {
        // Example: Y=235, U=V=128 gives C=219 and (298*219+128)>>8 = 255, so white. Y=16 gives
        // black. The +128 rounds before the shift.
        int C = Y - 16; if (C < 0) C = 0;
        int D = U - 128;
        int E = V - 128;
        int R = (298 * C + 409 * E + 128) >> 8;
        int G = (298 * C - 100 * D - 208 * E + 128) >> 8;
        int B = (298 * C + 516 * D + 128) >> 8;
        if (R < 0) R = 0; else if (R > 255) R = 255;
        if (G < 0) G = 0; else if (G > 255) G = 255;
        if (B < 0) B = 0; else if (B > 255) B = 255;
        // Alpha is always 0xFF.
        return 0xFF000000 | (R<<16) | (G<<8) | B;
    }
}
