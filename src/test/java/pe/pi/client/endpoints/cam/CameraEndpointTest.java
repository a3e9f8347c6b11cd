/*
 * Drives the two camera endpoints over an in-memory ChannelPair while QR-code JPEGs are written
 * into a FIFO made with mkfifo. Each test opens a channel whose label is the pipe path, writes
 * frames into the pipe, and then sends JSON commands through ask. The first test expects read to
 * return the latest frame as Base64 along with capture and frame counters. The second expects snap
 * to write the frame into a snaps directory. Both expect an unknown command to get an error
 * response.
 */
package pe.pi.client.endpoints.cam;

import static org.junit.jupiter.api.Assertions.*;

import biz.source_code.base64Coder.Base64Coder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.testutil.ChannelPair;
import standin.QrCameraFeed;

class CameraEndpointTest {

    @TempDir
    Path dir;

    /**
     * Creates the FIFO inside the per-test temporary directory and fails the test unless the
     * mkfifo process exits with 0, so mkfifo must be on the path.
     */
    static String mkfifo(Path dir) throws Exception {
        String pipe = dir.resolve("camera.mjpeg").toString();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe).start().waitFor());
        return pipe;
    }

    /**
     * Sends one command and parses the next queued reply as JSON; the command is spliced into the
     * text unescaped, so it must hold no quote. If next times out after 10 seconds it returns
     * null, and new StringReader(null) throws, which fails the test.
     */
    static JsonObject ask(ChannelPair pair, SCTPStream s, String command) throws Exception {
        s.send("{\"command\":\"" + command + "\",\"label\":\"cam\"}");
        return Json.createReader(new StringReader((String) pair.next())).readObject();
    }

    @Test
    void readGivesTheLastFrameOfThePipe() throws Exception {
        String pipe = mkfifo(dir);
        // The mapper passes the channel label, here the pipe path, to the endpoint as the pipe to
        // read.
        ChannelPair pair = new ChannelPair((l, s) -> new JpegPipeCameraEndpoint(s, l, null));
        SCTPStream s = pair.open(pipe);
        byte[] second = QrCameraFeed.qrJpeg("second");
        // Opening a FIFO for writing blocks until some reader opens it, so the channel, and with
        // it the endpoint, must be opened first.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(QrCameraFeed.qrJpeg("first"));
            out.write(second);
            out.flush();
            JsonObject r = ask(pair, s, "read");
            // Polls read up to 50 times, 100 ms apart (about 5 seconds), until both frames are
            // counted; the loop ends without failing, and the asserts below then report the
            // timeout.
            for (int i = 0; i < 50 && r.getInt("capcount") < 2; i++) {
                Thread.sleep(100);
                r = ask(pair, s, "read");
            }
            // A fresh read after the loop must show capcount 2 and decode, byte for byte, to the
            // second JPEG.
            r = ask(pair, s, "read");
            assertEquals("read", r.getString("response"));
            assertEquals(2, r.getInt("capcount"));
            assertArrayEquals(second, Base64Coder.decode(r.getString("frame")));
            // Two reads in a row must differ by exactly one in framecount, even with no new frame
            // written to the pipe.
            assertEquals(r.getInt("framecount") + 1, ask(pair, s, "read").getInt("framecount"));
            assertEquals("unknown command error", ask(pair, s, "zoom").getString("response"));
        }
    }

    @Test
    void snapWritesTheFrame() throws Exception {
        String pipe = mkfifo(dir);
        // snaps is relative to the working directory, not the temp dir, which is why the finally
        // block empties it afterwards.
        File snaps = new File("snaps");
        snaps.mkdirs();
        ChannelPair pair = new ChannelPair((l, s) -> new JpegSnapper(s, l, null));
        SCTPStream s = pair.open(pipe);
        byte[] frame = QrCameraFeed.qrJpeg("snapped");
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(frame);
            out.flush();
            // A read that shows capcount 1 confirms the frame was captured before snap is sent.
            assertEquals(1, ask(pair, s, "read").getInt("capcount"));
            assertEquals("unknown command error", ask(pair, s, "zoom").getString("response"));
            // No reply to snap is read; instead the test polls the directory for a .jpg for up to
            // 5 seconds.
            s.send("{\"command\":\"snap\",\"label\":\"cam\"}");
            File[] jpgs = {};
            for (int i = 0; i < 50 && jpgs.length == 0; i++) {
                Thread.sleep(100);
                jpgs = snaps.listFiles((d, n) -> n.endsWith(".jpg"));
            }
            assertEquals(1, jpgs.length);
            // Gives the endpoint time to finish writing, so the file is not read while still
            // partly written.
            Thread.sleep(200);
            assertArrayEquals(frame, Files.readAllBytes(jpgs[0].toPath()));
        } finally {
            for (File f : snaps.listFiles()) {
                f.delete();
            }
        }
    }
}
