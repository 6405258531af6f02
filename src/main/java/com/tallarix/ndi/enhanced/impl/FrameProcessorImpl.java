/*
 * Acts on the frame type returned by a capture: video frames update a lazily created image,
 * metadata is optionally logged as UTF-8 text, and audio is copied into a planar float packet.
 * handleCapturedFrame and extractAudioIfPresent read the filled structs. freeCapturedFrame then
 * returns those structs to the native library through the SourceManager's current receiver, so all
 * reading must finish before freeing.
 */
package com.tallarix.ndi.enhanced.impl;

import com.tallarix.ndi.INDIImage;
import com.tallarix.ndi.enhanced.CaptureBuffers;
import com.tallarix.ndi.enhanced.FrameProcessor;
import com.tallarix.ndi.enhanced.SourceManager;
import com.tallarix.ndi.enhanced.audio.AudioPacket;
import com.tallarix.ndi.enhanced.image.NDIImageEnhanced;
import com.tallarix.ndi.internal.wrapper.NDIInterface;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_audio_frame_v3_t;
import com.tallarix.ndi.internal.wrapper.structs.NDIlib_video_frame_v2_t;
import com.sun.jna.Pointer;

import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameProcessorImpl implements FrameProcessor {
    /**
     * Frame type codes as returned by the native capture: 1 video, 2 audio, 3 metadata; any other
     * value falls to the default branches.
     */
    private static final int NDIlib_frame_type_video = 1;
    private static final int NDIlib_frame_type_audio = 2;
    private static final int NDIlib_frame_type_metadata = 3;

    private Logger logger = LoggerFactory.getLogger(FrameProcessorImpl.class);
    private final NDIInterface ndi;
    private final SourceManager sourceManager;
    /**
     * Read on every metadata frame, so logging can be switched on or off while capturing.
     */
    private final BooleanSupplier outputMetadata;
    private INDIImage image;

    public FrameProcessorImpl(NDIInterface ndi, 
        SourceManager sourceManager, 
        BooleanSupplier outputMetadata) {

        this.ndi = ndi;
        this.sourceManager = sourceManager;
        this.outputMetadata = outputMetadata;
    }

    @Override
    public boolean handleCapturedFrame(
        int frameType, 
        CaptureBuffers bufs) 
    {
        switch (frameType) {
            case NDIlib_frame_type_video:
                updateImage(bufs.getVideoFrame());
                return true;
            case NDIlib_frame_type_audio:
                // let audio extractor handle; no imager update
                return false;
            case NDIlib_frame_type_metadata:
                if (outputMetadata.getAsBoolean()
                    && bufs.getMetadataFrame() != null
                    && Pointer.nativeValue(bufs.getMetadataFrame().p_data) != 0) 
                {
                    logger.info("NDI METADATA: {}", 
                        bufs.getMetadataFrame().p_data
                        .getString(0, "UTF-8"));
                }
                return false;
            default:
                // ignore other types
                return false;
        }
    }

    @Override
    public void freeCapturedFrame(int frameType, CaptureBuffers bufs) {
        // Frees through the manager's current receiver pointer rather than bufs.getRecv(); with no
        // receiver the frame is not freed.
        Pointer recv = sourceManager.getReceiverPointer();
        if (recv == null) {
            return; // nothing to free
        }
        switch (frameType) {
            case NDIlib_frame_type_video:
                ndi.NDIlib_recv_free_video_v2(recv, bufs.getVideoFrame());
                break;
            case NDIlib_frame_type_audio:
                if (bufs.getAudioFrame() != null) {
                    ndi.NDIlib_recv_free_audio_v3(recv, bufs.getAudioFrame());
                }
                break;
            case NDIlib_frame_type_metadata:
                if (bufs.getMetadataFrame() != null) {
                    ndi.NDIlib_recv_free_metadata(recv, bufs.getMetadataFrame());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public AudioPacket extractAudioIfPresent(int frameType, CaptureBuffers bufs) {
        if (frameType == NDIlib_frame_type_audio
            && bufs.getAudioFrame() != null) 
        {
            return extractAudio(bufs.getAudioFrame());
        }
        return null;
    }

    @Override
    public INDIImage getImage() {
        // Created on first use, so getImage returns the same instance across calls, even before
        // any video frame arrives.
        if (image == null) {
            image = new NDIImageEnhanced();
        }
        return image;
    }

    private void updateImage(NDIlib_video_frame_v2_t vf) {
        getImage().updateImage(vf);
    }

    
    private AudioPacket extractAudio(NDIlib_audio_frame_v3_t af) {
        // Channels beyond the first two are dropped; a 6-channel frame yields a 2-channel packet.
        int ch = Math.min(af.no_channels, 2); // cap to stereo
        int ns = af.no_samples;
        int sr = af.sample_rate;

        // Planar layout: channel c fills planar[c*ns, c*ns+ns). For 2 channels of 480 samples with
        // a stride of 1920 bytes, channel 1 is read from byte 1920 of p_data into
        // planar[480..959].
        float[] planar = new float[ns * ch];
        for (int c = 0; c < ch; c++) {
            long offset = (long) c * af.channel_stride_in_bytes;
            Pointer chPtr = af.p_data.share(offset);
            // Reads ns 32-bit floats per channel; channel_stride_in_bytes, not ns, sets where each
            // channel starts in native memory.
            float[] chFloats = chPtr.getFloatArray(0, ns);
            System.arraycopy(chFloats, 0, planar, c * ns, ns);
        }
        return new AudioPacket(planar, ns, ch, sr);
    }
}
