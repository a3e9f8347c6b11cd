package pe.pi.util;

public class Hexer {

    /**
     * @return the bytes as upper-case hex, two digits each, no separators
     */
    public static String getHex(byte[] in) {
        StringBuilder ret = new StringBuilder(in.length * 2);
        for (byte b : in) {
            ret.append(String.format("%02X", b & 0xff));
        }
        return ret.toString();
    }
}
