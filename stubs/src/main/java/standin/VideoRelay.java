/*
 * Stand-in for the VIM3's videorelay encoder process, not the real encoder: it makes its control
 * file /tmp/<pid>.ctl (2 bytes: key-frame flag, bandwidth in 100 kbit/s), sends the pictures of a
 * short H.264 sample over and over as RTP to 127.0.0.1 at the port, 10 a second, prints the
 * control bytes when they change, and sends the sample's first (key) frame next when the flag
 * is raised.
 * usage: VideoRelay port sample.h264
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import pe.pi.client.av.V4l2InAVMux;
import pe.pi.client.endpoints.rtmedia.AudioVideoRelayMux;

public class VideoRelay {

    public static void main(String[] args) throws Exception {
        MappedByteBuffer ctl;
        try (RandomAccessFile f = new RandomAccessFile("/tmp/" + ProcessHandle.current().pid() + ".ctl", "rw")) {
            f.setLength(2);
            ctl = f.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, 2);
        }
        List<List<byte[]>> pictures = new ArrayList<>();
        List<byte[]> picture = new ArrayList<>();
        try (InputStream in = new FileInputStream(args[1])) {
            List<byte[]> nals = new ArrayList<>();
            V4l2InAVMux.readNals(in, nals::add);
            for (byte[] nal : nals) {
                for (byte[] p : V4l2InAVMux.packetise(nal)) {
                    picture.add(p);
                }
                if (V4l2InAVMux.isPictureEnd(nal)) {
                    pictures.add(picture);
                    picture = new ArrayList<>();
                }
            }
        }
        InetSocketAddress to = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
        try (DatagramSocket s = new DatagramSocket()) {
            int last = 0;
            int seq = 0;
            for (int i = 0, stamp = 0; ; i = (i + 1) % pictures.size(), stamp += 9000) {
                int c = ctl.getChar(0);
                if (c != last) {
                    System.out.println("videorelay control: key-frame flag " + (c >> 8) + ", bandwidth " + (c & 0xff) * 100 + " kbit/s");
                    i = ((c >> 8) != 0 && (last >> 8) == 0) ? 0 : i;
                    last = c;
                }
                List<byte[]> pic = pictures.get(i);
                for (int j = 0; j < pic.size(); j++) {
                    byte[] rtp = AudioVideoRelayMux.rtp(96, pic.get(j), stamp, seq++ & 0xffff, j == pic.size() - 1 ? 1 : 0, 1234);
                    s.send(new DatagramPacket(rtp, rtp.length, to));
                }
                Thread.sleep(100);
            }
        }
    }
}
