/*
 * Adds microphone audio to the camera mux. startListeningA spawns arecord, and a daemon thread
 * reads its raw PCM one frame at a time, codes each frame to Opus and passes it to audioSink with
 * a sequence number and a stamp counted in samples. Each call starts another arecord process, and
 * the ec flag is not used.
 */
package pe.pi.client.av;

import com.phono.audio.AudioException;
import com.phono.audio.codec.opus.PureOpusCodec;
import com.phono.srtplight.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The camera's video as V4l2InAVMux, and the microphone: 48 kHz mono 16-bit PCM read from
 * arecord, coded to Opus frames for the audio subscribers.
 */
public class V4l2AlsaAVMux extends V4l2InAVMux {

    public V4l2AlsaAVMux(String device) {
        super(device);
    }

    @Override
    public void startListeningA(boolean ec) throws AudioException {
        PureOpusCodec codec = new PureOpusCodec();
        Process arecord;
        try {
            // arecord's stderr goes to this process's stderr; a failed start becomes an
            // AudioException.
            arecord = new ProcessBuilder("arecord", "-q", "-f", "S16_LE", "-r", "48000", "-c", "1", "-t", "raw")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        } catch (IOException x) {
            throw new AudioException("can't start arecord " + x.getMessage());
        }
        Thread t = new Thread(() -> encode(arecord.getInputStream(), codec), "V4l2AlsaAVMux audio");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Codes each frame of PCM and hands it to the audio subscribers, stamped at 48 kHz.
     */
    void encode(InputStream pcm, PureOpusCodec codec) {
        // Two bytes for each 16-bit sample.
        byte[] frame = new byte[codec.getFrameSize() * 2];
        short[] samples = new short[codec.getFrameSize()];
        try (DataInputStream in = new DataInputStream(pcm)) {
            for (long seqno = 0; ; seqno++) {
                // Blocks until a whole frame has arrived; the end of the stream throws
                // EOFException, which ends the loop.
                in.readFully(frame);
                // Little-endian, as S16_LE asks of arecord.
                ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                // The stamp counts samples: with 960 samples a frame, frame 3 is stamped 2880.
                audioSink("mic", codec.encode(samples), seqno * samples.length, seqno);
            }
        } catch (IOException | AudioException x) {
            Log.warn("end of audio " + x);
        }
    }

    @Override
    public String getAudioSampleRate() {
        return "48000";
    }

    @Override
    public String getAudioPtime() {
        return "" + PureOpusCodec.FRAMEINTERVAL;
    }
}
