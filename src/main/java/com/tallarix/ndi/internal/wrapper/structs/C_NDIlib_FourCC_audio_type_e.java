/*
 * Int codes for audio sample layouts, plus a helper that tells whether a code means planar float.
 */
package com.tallarix.ndi.internal.wrapper.structs;

public final class C_NDIlib_FourCC_audio_type_e {

    // Standard Integer (PCM)
    public static final int NDIlib_FourCC_audio_type_PCM16 = 541934416;

    public static final int NDIlib_FourCC_audio_type_FLT = 542395462;

    public static final int NDIlib_FourCC_audio_type_FLTP = 1884572742;

    /**
     * An alias with the same value, so either name matches in isPlanarFloat.
     */
    public static final int NDIlib_FourCC_type_FLTP = NDIlib_FourCC_audio_type_FLTP;


    public static final int NDIlib_FourCC_audio_type_max = 0x7FFFFFFF;

    private C_NDIlib_FourCC_audio_type_e() {}

    public static boolean isPlanarFloat(int fourCC) {
        return fourCC == NDIlib_FourCC_audio_type_FLTP;
    }
}
