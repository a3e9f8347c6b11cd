/*
 * Stand-in for a device that produces a stream in real time (the Pi camera's H.264 at
 * /dev/video0, the microphone's PCM): it writes a source file over and over into a pipe at a
 * given number of bytes a second.
 * usage: PacedFeed pipe source bytesPerSecond   (pipe "-": standard output, ending with it)
 */
package standin;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PacedFeed {

    public static void main(String[] args) throws Exception {
        byte[] chunk = new byte[Integer.parseInt(args[2]) / 50];
        while (true) {
            try (OutputStream out = args[0].equals("-") ? new FileOutputStream(FileDescriptor.out) : new FileOutputStream(args[0])) {
                while (true) {
                    try (InputStream in = new FileInputStream(args[1])) {
                        for (int n; (n = in.readNBytes(chunk, 0, chunk.length)) > 0; ) {
                            out.write(chunk, 0, n);
                            out.flush();
                            Thread.sleep(20);
                        }
                    }
                }
            } catch (IOException x) {
                if (args[0].equals("-")) {
                    return;
                }
                Thread.sleep(1000);
            }
        }
    }
}
