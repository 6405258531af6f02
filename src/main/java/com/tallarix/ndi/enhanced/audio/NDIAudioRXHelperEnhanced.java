package com.tallarix.ndi.enhanced.audio;

import com.tallarix.ndi.NDIReceiver;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio output of the enhanced receiver. Offered packets are converted to interleaved 16-bit
 * signed little-endian PCM and played on the default SourceDataLine by a thread of this helper, so
 * the receive loop never waits on the line.
 */
public class NDIAudioRXHelperEnhanced {
    private static final Logger log = LoggerFactory.getLogger(NDIAudioRXHelperEnhanced.class);

    /**
     * About a second of 30 fps audio frames. When playback falls further behind, new packets are
     * dropped rather than making offer wait.
     */
    private static final int MAX_QUEUED = 32;

    private final BlockingQueue<Packet> queue = new LinkedBlockingQueue<>(MAX_QUEUED);
    private volatile boolean audioRx = false;
    // Set under this helper's lock; a play thread that is no longer playThread ends.
    private volatile Thread playThread;
    private SourceDataLine line;
    private boolean warned = false;

    public void setAudioRx(boolean audioRx) {
        this.audioRx = audioRx;
        if (!audioRx) {
            shutdown();
        }
    }

    public boolean isAudioRx() {
        return audioRx;
    }

    /**
     * Queues one packet for playback; packets offered while audio rx is off are dropped.
     */
    public void offer(float[] planar, int samples, int channels, int sampleRate) {
        if (!audioRx) {
            return;
        }
        float[] interleaved = NDIReceiver.convertContiguousToInterleaved(planar, samples, channels);
        queue.offer(new Packet(new AudioFormat(sampleRate, 16, channels, true, false),
                NDIReceiver.convertAudioFloatSamplesToBytes(interleaved)));
        startPlayThread();
    }

    /**
     * Stops playback and closes the line; a later offer with audio on opens it again.
     */
    public synchronized void shutdown() {
        queue.clear();
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
        }
        // Closing also releases a play thread blocked in write.
        if (line != null) {
            line.close();
            line = null;
        }
    }

    private synchronized void startPlayThread() {
        if (playThread == null) {
            playThread = new Thread(this::play, "NDIAudioRXHelperEnhanced-Play");
            playThread.setDaemon(true);
            playThread.start();
        }
    }

    private void play() {
        try {
            while (playThread == Thread.currentThread()) {
                Packet packet = queue.take();
                SourceDataLine out = lineFor(packet.format);
                if (out != null) {
                    out.write(packet.pcm, 0, packet.pcm.length);
                }
            }
        } catch (InterruptedException e) {
            // shutdown ends this thread
        }
    }

    /**
     * Returns the open line for this format, reopening it when the rate or channel count changes,
     * or null when it can't be opened; the failure is logged once, never thrown.
     */
    private synchronized SourceDataLine lineFor(AudioFormat format) {
        if (playThread != Thread.currentThread()) {
            return null;
        }
        if (line != null && !line.getFormat().matches(format)) {
            line.close();
            line = null;
        }
        if (line == null) {
            try {
                SourceDataLine opened = AudioSystem.getSourceDataLine(format);
                opened.open(format);
                opened.start();
                line = opened;
                warned = false;
            } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
                if (!warned) {
                    log.warn("Unable to open audio line for {}", format, e);
                    warned = true;
                }
            }
        }
        return line;
    }

    private static final class Packet {
        final AudioFormat format;
        final byte[] pcm;

        Packet(AudioFormat format, byte[] pcm) {
            this.format = format;
            this.pcm = pcm;
        }
    }
}
