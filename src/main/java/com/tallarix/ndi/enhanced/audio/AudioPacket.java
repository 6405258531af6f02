/*
 * Holds one audio frame's samples together with their sample count, channel count and rate, with
 * nothing checked or derived. The constructor stores the array reference as given and the getter
 * hands back that same array, so writes to it by either side show through the packet.
 */
package com.tallarix.ndi.enhanced.audio;

/**
 * One captured audio frame as planar float samples: channel 0's samples, then channel 1's.
 */
public class AudioPacket {
    /**
     * In the planar layout, sample s of channel c sits at index c * numSamples + s.
     */
    private final float[] planarSamples;
    private final int numSamples;
    private final int numChannels;
    private final int sampleRate;

    public AudioPacket(float[] planarSamples, int numSamples, int numChannels, int sampleRate) {
        this.planarSamples = planarSamples;
        this.numSamples = numSamples;
        this.numChannels = numChannels;
        this.sampleRate = sampleRate;
    }

    public float[] getPlanarSamples() {
        return planarSamples;
    }

    public int getNumSamples() {
        return numSamples;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
