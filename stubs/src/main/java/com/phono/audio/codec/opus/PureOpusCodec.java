/*
 * Stand-in for the outside audio library's pure-Java Opus codec, which no registry serves: the
 * static settings that the programs set.
 */
package com.phono.audio.codec.opus;

import com.phono.audio.codec.OpusCodec;

public class PureOpusCodec extends OpusCodec {

    public static int FRAMEINTERVAL = 20;
    public static SampleRate PHONOSAMPLERATE = SampleRate.FM;
    public static Application PHONOAPPLICATION = Application.VOIP;
}
