/*
 * Stand-in for the outside audio library's com.phono.audio.codec.OpusCodec, which no registry
 * serves: the enums and static settings that the programs set.
 */
package com.phono.audio.codec;

public class OpusCodec {

    public enum Application {
        VOIP, AUDIO
    }

    public enum SampleRate {
        FM, HD
    }

    public static SampleRate PHONOSAMPLERATE = SampleRate.HD;
    public static Application PHONOAPPLICATION = Application.AUDIO;
}
