/*
 * Passes bandwidth limits and keyframe requests to the relay process started through RelayProc by
 * writing a two-byte code into a memory-mapped file named after that process's pid. sendBwe and
 * requestKeyFrame set the shared bwe and force fields, and keyframeReceived clears force; each
 * then calls setReq, which maps the file on first use and rewrites both bytes from the current
 * fields.
 */
package pe.pi.util;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import pe.pi.client.av.keyframes.KeyFrameListener;
import pe.pi.client.endpoints.rtmedia.BweSetter;
import pe.pi.client.small.screen.SmallScreen;

/**
 * A AMLMemProc communicates new settings to the relay process over a
 * memory-mapped control file (/tmp/&lt;pid&gt;.ctl).
 * 
 */
public class AMLMemProc extends RelayProc implements BweSetter, KeyFrameListener {
    /**
     * Two-byte window on the control file; stays null until attachMem maps it.
     */
    ByteBuffer shmem;
    int bwe;
    boolean force;
    private final int max;
    private final int min;
    private final int quanta;

    public AMLMemProc(int lport, int max, int min, int quanta, SmallScreen screen) {
	super(lport,"videorelay");
	this.max=max;
	this.min=min;
	this.quanta=quanta;
    }

    /**
     * No CREATE option is given, so the file must already exist; when proc is null nothing is
     * mapped.
     */
    void attachMem() throws IOException {
	if (proc != null) {
	    long pid = proc.pid();
	    
	    String filename= "" + pid + ".ctl";
	    Path mapfile = Paths.get("/tmp", filename);
	    OpenOption[] options = new OpenOption[4];
	    options[0] = StandardOpenOption.READ;
	    options[1] = StandardOpenOption.WRITE;
	    options[2] = StandardOpenOption.DELETE_ON_CLOSE;
	    options[3] = StandardOpenOption.DSYNC;
	    FileChannel chan = FileChannel.open(mapfile,options );
	    shmem = chan.map(FileChannel.MapMode.READ_WRITE, 0l, 2l);
	}
    }
    void setReq() throws IOException {
	if (shmem == null) {
	    attachMem();
	}
	// low byte: bwe in units of 100, high byte: keyframe request flag
	char code = (char) Math.min(bwe/100, 255);
	if (force) {
	    code += 256;
	}
	shmem.putChar(0,code);
	Log.info("new shmem " +  code%256+ " " + force);
    }

    @Override
    public void sendBwe(int nval) {
        Log.info("requested bwe " + nval);
        if (nval > max) {
            nval = max;
        }
        if (nval < min) {
            nval = min;
        }
        // With max 4000, min 1000 and quanta 100: 3456 rounds down to 3400, 5000 clamps to 4000,
        // and 500 clamps to 1000.
        nval = (nval / quanta) * quanta;
        Log.info("new clamped bwe " + nval);
        // An unchanged value writes nothing, while a new one also raises the keyframe flag.
        if (nval != bwe) {
            bwe = nval;
            force = true;
            try {
                setReq();
            } catch (IOException ex) {
                Log.error("can't set bwe " +  ex.getMessage());
            }
        }
    }

    @Override
    public void requestKeyFrame() {
	force = true;
	try {
	    setReq();
	} catch (IOException ex) {
	    Log.error("can't force bwe  " + ex.getMessage());
	}
    }

    @Override
    public long getEffectiveBWE() {
	return bwe;
    }

    @Override
    public long getDefaultBwe() {
	return 2500l;
    }

    @Override
    public void keyframeReceived() {
	force = false;
	try {
	    setReq();
	} catch (IOException ex) {
	    Log.error("can't clear request for keyframe  " + ex.getMessage());
	}
    }
}
