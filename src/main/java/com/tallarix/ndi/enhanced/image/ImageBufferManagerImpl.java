package com.tallarix.ndi.enhanced.image;

import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Manages image buffers using a double-buffered approach for thread safety.
 * This class handles conversion of video frames to ARGB pixels and provides
 * front and back buffers to allow concurrent read/write access.
 *
 * <p>Threading Model:</p>
 * <ul>
 *   <li>Writer thread: Calls updateImage()</li>
 *   <li>Reader threads: Call getFrontImage() to get images for display</li>
 *   <li>Double buffering prevents tearing; the writer waits only for a reader still drawing,
 *   under the image's monitor, the image it reuses</li>
 *   <li>volatile fields ensure proper memory visibility</li>
 * </ul>
 */
public class ImageBufferManagerImpl implements ImageBufferManager {
    
	/**
	 * Two images: one is published through front while the other is written. writeIdx selects the
	 * one being written.
	 */
	private final BufferedImage[] imgs = new BufferedImage[2];

	/**
	 * Direct views of each image's int raster, so conversions write pixels straight into the
	 * image. Indices match imgs.
	 */
	private final int[][] pixels = new int[2][];

    /**
     * Size of the allocated buffers. Set only in ensureBuffers and 0 until the first accepted
     * frame.
     */
    private int width, height;

     // writer's buffer
    private int writeIdx = 0;

    // Volatile so readers need no synchronized blocks
    private volatile BufferedImage front;
    /**
     * Written in updateImage before front is swapped.
     */
    private volatile long timecode;
    private volatile float aspect;

    /**
     * Updates the image with a new video frame from the NDI source.
     * 
     * This method performs the following operations:
     * <ol>
     *   <li>Validates the input frame</li>
     *   <li>Ensures back buffer has correct dimensions</li>
     *   <li>Converts frame data to ARGB format</li>
     *   <li>Updates metadata (timecode, aspect ratio)</li>
     *   <li>Swaps front and back buffers atomically</li>
     * </ol>
     * 
     * Thread Safety: Synchronized to prevent concurrent calls,
     * but readers can still access front buffer concurrently.
     * 
     * @param video_frame The video frame data from NDI library
     */
    @Override
    public synchronized void updateImage(NDIlib_video_frame_v2_t video_frame) {
        // Only process if we have a valid frame with data
        if (!isValidFrame(video_frame)) {
            // A null frame, null data or non-positive size is dropped. The previous frame stays
            // published and the metadata is unchanged.
            return;
        }
        
        // Get frame dimensions
        int nw = video_frame.xres, nh = video_frame.yres;
        
        // Determine line stride and make sure it covers a full row of the frame
        int fourcc = video_frame.FourCC;
        // A non-positive line_stride_in_bytes falls back to a stride derived from format and
        // width.
        int stride = safeLineStride(video_frame, fourcc, nw);
        if (!isStrideUsable(fourcc, stride, nw, nh)) {
            // Frames whose stride cannot hold a full row are dropped before any buffer is touched,
            // so conversion never reads short rows.
            return;
        }
        
        // Ensure back buffer is allocated with correct dimensions
        ensureBuffers(nw, nh);
        
        // Convert frame data to ARGB pixels in back buffer. The back buffer is the previous front,
        // so this waits for readers still drawing it, as they draw under the image's monitor.
        synchronized (imgs[writeIdx]) {
            copyToBackBuffer(fourcc, stride, video_frame.p_data);
        }
        
        // Update metadata (timecode, aspect ratio)
        aspect = video_frame.picture_aspect_ratio;
        // Aspect and timecode are volatile writes made before the front swap below.
        timecode = video_frame.timecode;
        
        // Atomically swap front and back buffers
        publishBackBuffer();
    }

    // ------- Getters -------

    /**
     * Gets the front buffer image for display or processing.
     * 
     * This method is thread-safe and can be called concurrently with updateImage().
     * 
     * @return The current front buffer image, or null if no frame has been received
     */
    @Override
    public BufferedImage getFrontImage() {
        return front;
    }

    /**
     * Gets the width of the current image.
     * 
     * @return Image width in pixels, or 0 if no frame has been received
     */
    @Override
    public int getWidth() {
        return width;
    }

    /**
     * Gets the height of the current image.
     * 
     * @return Image height in pixels, or 0 if no frame has been received
     */
    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Gets the timecode of the latest frame as reported by the video frame.
     * 
     * @return Timecode of the latest frame, or 0 if no frame has been received
     */
    @Override
    public long getTimecode() {
        return timecode;
    }

    /**
     * Gets the aspect ratio of the current image.
     * 
     * @return Aspect ratio as reported by the frame, or 0 if no frame has been received
     */
    @Override
    public float getAspect() {
        return aspect;
    }
     
    /**
     * Validates that a video frame contains usable data.
     * 
     * @param video_frame The frame to validate
     * @return true if the frame is valid and contains video data, false otherwise
     */
    private boolean isValidFrame(NDIlib_video_frame_v2_t video_frame) {
        if (video_frame == null) {
            return false;
        }
        Pointer p = video_frame.p_data;
        // Both dimensions must be positive. The stride checks that follow rely on this.
        return p != null && video_frame.xres > 0 && video_frame.yres > 0;
    }
    
    /**
     * Ensures both buffers are allocated with the correct dimensions.
     * 
     * If the requested size differs from the current allocation,
     * new buffers are created and front/back buffers are reset.
     * 
     * @param nw New width in pixels
     * @param nh New height in pixels
     */
    private void ensureBuffers(int nw, int nh) {
        // Check if we need to reallocate buffers
        if (imgs[0] != null && nw == width && nh == height) {
            // Same size: both images are reused, and the next copy overwrites every pixel.
            return; // Buffers are already correct size
        }
        
        // Create new buffers (front and back)
        for (int i = 0; i < 2; i++) {
            imgs[i]   = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
            // The cached array must be refreshed together with its image, or writes would land in
            // the discarded raster.
            pixels[i] = ((DataBufferInt) imgs[i].getRaster().getDataBuffer()).getData();
        }
        
        // Update dimensions and buffer indices
        width = nw; height = nh;
        // writeIdx 0 is written first while the blank imgs[1] is front, until publishBackBuffer
        // makes imgs[0] front.
        writeIdx = 0; front = imgs[1];
    }
    
    /**
     * Determines the safe line stride for a video frame.
     * 
     * @param video_frame The video frame
     * @param fourcc      Pixel format FourCC code
     * @param w           Frame width in pixels
     * @return Safe line stride in bytes
     */
    private int safeLineStride(NDIlib_video_frame_v2_t video_frame, int fourcc, int w) {
        int s = video_frame.line_stride_in_bytes;
        // Fallback example: a BGRA frame 1920 wide with no stride gets 7680 bytes per row.
        if (s > 0) return s;
        if (fourcc == NDIYuvToArgb.F_BGRA || fourcc == NDIYuvToArgb.F_BGRX) return w * 4;
        if (fourcc == NDIYuvToArgb.F_UYVY)                    return w * 2;
        if (fourcc == NDIYuvToArgb.F_NV12)                    return w;     // Y plane stride
        return w * 4;
    }
    
    /**
     * Checks that the line stride holds at least one full row of pixels for the
     * given format and that the resulting plane sizes fit the conversion buffers.
     * 
     * @param fourcc Pixel format FourCC code
     * @param stride Line stride in bytes
     * @param w      Frame width in pixels
     * @param h      Frame height in pixels
     * @return true if the frame can be converted with this stride
     */
    private boolean isStrideUsable(int fourcc, int stride, int w, int h) {
        long minRow;
        if (fourcc == NDIYuvToArgb.F_UYVY) {
            // UYVY packs two pixels in four bytes and the last pair is read whole, so odd widths
            // round up: w=5 needs 12 bytes.
            minRow = (((long) w + 1) / 2) * 4L;
        } else if (fourcc == NDIYuvToArgb.F_NV12) {
            // NV12 chroma is read in U,V pairs starting at x&~1, so an odd width needs one extra
            // byte: w=5 needs 6.
            minRow = ((long) w + 1) & ~1L;
            // The NV12 converter sizes both planes in int arithmetic. For 1920x1080, 2,073,600 +
            // 1,036,800 = 3,110,400 bytes. Totals past Integer.MAX_VALUE are refused.
            if ((long) stride * h + (long) stride * ((h + 1) / 2) > Integer.MAX_VALUE) {
                return false;
            }
        } else {
            // BGRA, BGRX and any unrecognised FourCC are read as four bytes per pixel.
            minRow = (long) w * 4L;
        }
        return stride >= minRow;
    }
    
    /**
     * Copies pixel data from the frame into the back buffer.
     * 
     * @param fourcc    Pixel format FourCC code
     * @param stride    Line stride in bytes
     * @param src       Source pixel data pointer
     */
    private void copyToBackBuffer(int fourcc, int stride, Pointer src) {
        if (fourcc == NDIYuvToArgb.F_BGRA || fourcc == NDIYuvToArgb.F_BGRX) {
            // BGRX passes true so alpha is forced opaque. Its fourth byte is not alpha.
            writeBGRAorBGRX(src, stride, fourcc == NDIYuvToArgb.F_BGRX);
            
        } else if (fourcc == NDIYuvToArgb.F_UYVY) {
            NDIYuvToArgb.convertUYVYtoARGB(src, width, height, stride, pixels[writeIdx]);
            
        } else if (fourcc == NDIYuvToArgb.F_NV12) {
            NDIYuvToArgb.convertNV12toARGB(src, width, height, stride, pixels[writeIdx]);
            
        } else {
            // Unknown format - assume BGRA and convert
            NDIYuvToArgb.copyBGRAWithStrideToARGB(src, width, height, stride, pixels[writeIdx], false);
        }
    }
    
    /**
     * Copies and converts BGRA/BGRX pixel data to ARGB format.
     * 
     * Handles different stride configurations:
     * <ul>
     *   <li>Contiguous data: Direct memory copy</li>
     *   <li>Strided data: Row-by-row copy</li>
     * </ul>
     * 
     * @param src       Source pixel data pointer
     * @param stride    Line stride in bytes
     * @param isBGRX    true if source is BGRX (no alpha), false if BGRA
     */
    private void writeBGRAorBGRX(Pointer src, int stride, boolean isBGRX) {
        int[] dst = pixels[writeIdx];
        int px = width*height;

        // On a little-endian host, each B,G,R,A byte group read as one int is 0xAARRGGBB, the
        // layout TYPE_INT_ARGB uses, so no swizzle is needed. BGRX then gets alpha forced to 0xFF.
        if (stride == width*4) {
            // Contiguous data - can read directly
            src.read(0, dst, 0, px);
            
            // Set alpha for opaque formats
            if (isBGRX) for (int i=0;i<px;i++) dst[i] |= 0xFF_000000;
        } else {
            // Strided data - copy row by row
            NDIYuvToArgb.copyBGRAWithStrideToARGB(src, width, height, stride, dst, isBGRX);
        }
    }
    
    /**
     * Atomically swaps the front and back buffers.
     * 
     * This makes the newly updated back buffer become the front buffer
     * available for reading, while the old front buffer becomes the new
     * back buffer for writing.
     */
    private void publishBackBuffer() {
        // front is assigned last. This volatile write makes every preceding pixel write visible to
        // a reader that then reads front. The old front becomes the next write target, written
        // only once no reader is drawing it.
        int newFront = writeIdx;
        writeIdx ^= 1;
        front = imgs[newFront];
    }
}
