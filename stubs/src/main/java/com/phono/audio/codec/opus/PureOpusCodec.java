/*
 * Stand-in for the outside audio library's pure-Java Opus codec, which no registry serves: the
 * static settings that the programs set, and encoding of 48 kHz mono PCM frames, handed on to
 * concentus. The sample rate setting limits the coded bandwidth.
 */
package com.phono.audio.codec.opus;

import com.phono.audio.AudioException;
import com.phono.audio.codec.OpusCodec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusBandwidth;
import io.github.jaredmdobson.concentus.OpusEncoder;

public class PureOpusCodec extends OpusCodec {

    public static int FRAMEINTERVAL = 20;
    public static SampleRate PHONOSAMPLERATE = SampleRate.FM;
    public static Application PHONOAPPLICATION = Application.VOIP;

    private final OpusEncoder encoder;
    private final byte[] out = new byte[1500];

    public PureOpusCodec() throws AudioException {
        try {
            encoder = new OpusEncoder(48000, 1, PHONOAPPLICATION == Application.VOIP
                    ? OpusApplication.OPUS_APPLICATION_VOIP : OpusApplication.OPUS_APPLICATION_AUDIO);
            encoder.setBandwidth(PHONOSAMPLERATE == SampleRate.FM
                    ? OpusBandwidth.OPUS_BANDWIDTH_SUPERWIDEBAND : OpusBandwidth.OPUS_BANDWIDTH_FULLBAND);
        } catch (Exception x) {
            throw new AudioException(x.toString());
        }
    }

    /**
     * @return the samples in one frame of FRAMEINTERVAL ms
     */
    public int getFrameSize() {
        return 48 * FRAMEINTERVAL;
    }

    public byte[] encode(short[] pcm) throws AudioException {
        try {
            int n = encoder.encode(pcm, 0, getFrameSize(), out, 0, out.length);
            return java.util.Arrays.copyOf(out, n);
        } catch (Exception x) {
            throw new AudioException(x.toString());
        }
    }
}
