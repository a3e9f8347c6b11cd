/*
 * Builds and checks STUN binding messages as byte arrays: a 20-byte header holding type, length,
 * magic cookie and 12-byte transaction id, then 4-byte-aligned attributes. message() appends
 * MESSAGE-INTEGRITY and FINGERPRINT after the caller's attributes. parse() walks the attributes up
 * to MESSAGE-INTEGRITY and checks it with the given key.
 */
package com.fenvevik.slice.stun;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A STUN attribute (RFC 5389), and the building and checking of the binding messages that ICE
 * connectivity checks use.
 */
public class StunAttribute {

    public static final int USERNAME = 0x0006;
    public static final int MESSAGE_INTEGRITY = 0x0008;
    public static final int XOR_MAPPED_ADDRESS = 0x0020;
    public static final int FINGERPRINT = 0x8028;
    public static final int BINDING_REQUEST = 0x0001;
    public static final int BINDING_RESPONSE = 0x0101;
    static final int COOKIE = 0x2112A442;
    static final int FINGERPRINT_XOR = 0x5354554e;

    public final int type;
    public final byte[] value;

    public StunAttribute(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    void put(ByteBuffer b) {
        b.putShort((short) type).putShort((short) value.length).put(value);
        // Skips to a 4-byte boundary, and the skipped bytes stay as the zeros of a freshly
        // allocated buffer; a 5-byte value gets 3 bytes of padding, an 8-byte value none.
        b.position(b.position() + ((4 - value.length % 4) % 4));
    }

    public static boolean isStun(byte[] d, int len) {
        // Needs the full 20-byte header, the top two bits of the type clear and the cookie at
        // offset 4; getType and getTransactionId assume the array passed this test.
        return len >= 20 && (d[0] & 0xC0) == 0 && ByteBuffer.wrap(d).getInt(4) == COOKIE;
    }

    public static int getType(byte[] d) {
        return ByteBuffer.wrap(d).getShort(0) & 0xffff;
    }

    public static byte[] getTransactionId(byte[] d) {
        return Arrays.copyOfRange(d, 8, 20);
    }

    static byte[] hmac(byte[] key, byte[] d, int len) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            mac.update(d, 0, len);
            return mac.doFinal();
        } catch (Exception x) {
            // Any failure, such as a null key, becomes an unchecked IllegalStateException.
            throw new IllegalStateException(x);
        }
    }

    /**
     * @return a message of the type with the attributes, then MESSAGE-INTEGRITY keyed by key, then
     * FINGERPRINT
     */
    public static byte[] message(int type, byte[] txid, byte[] key, StunAttribute... attrs) {
        // A message longer than 1024 bytes would overflow this buffer with an exception.
        ByteBuffer b = ByteBuffer.allocate(1024);
        // The length field is a placeholder until the attributes are written, and txid must be 12
        // bytes so that they start at offset 20.
        b.putShort((short) type).putShort((short) 0).putInt(COOKIE).put(txid);
        for (StunAttribute a : attrs) {
            a.put(b);
        }
        // The HMAC covers the message with its length already counting the 24-byte
        // MESSAGE-INTEGRITY (4 header bytes, 20 HMAC bytes). For example, a 9-byte USERNAME takes
        // 16 bytes with padding, the position reaches 36, and the length is set to 40.
        b.putShort(2, (short) (b.position() - 20 + 24));
        new StunAttribute(MESSAGE_INTEGRITY, hmac(key, b.array(), b.position())).put(b);
        // In the same way the CRC covers a length that counts the 8-byte FINGERPRINT; in the
        // example, position 60 gives length 48 and a 68-byte message.
        b.putShort(2, (short) (b.position() - 20 + 8));
        CRC32 crc = new CRC32();
        crc.update(b.array(), 0, b.position());
        new StunAttribute(FINGERPRINT, ByteBuffer.allocate(4).putInt((int) crc.getValue() ^ FINGERPRINT_XOR).array()).put(b);
        return Arrays.copyOf(b.array(), b.position());
    }

    /**
     * @return the attributes of the message, by type, or null when its MESSAGE-INTEGRITY is
     * missing or not keyed by key
     */
    public static Map<Integer, StunAttribute> parse(byte[] d, int len, byte[] key) {
        Map<Integer, StunAttribute> ret = new HashMap<>();
        ByteBuffer b = ByteBuffer.wrap(d, 0, len);
        // The walk is bounded by len, not by the header's length field.
        b.position(20);
        while (b.remaining() >= 4) {
            int at = b.position();
            int type = b.getShort() & 0xffff;
            int alen = b.getShort() & 0xffff;
            // One truncated attribute voids the whole message.
            if (alen > b.remaining()) {
                return null;
            }
            byte[] value = new byte[alen];
            b.get(value);
            // Clamped so that padding missing at the end cannot move past len.
            b.position(Math.min(len, b.position() + (4 - alen % 4) % 4));
            if (type == MESSAGE_INTEGRITY) {
                // The HMAC is checked over the bytes before this attribute, with the length
                // rewritten as the sender set it when signing; attributes after it, such as
                // FINGERPRINT, are never read.
                byte[] copy = Arrays.copyOf(d, at);
                ByteBuffer.wrap(copy).putShort(2, (short) (at - 20 + 24));
                // Constant-time comparison of the received and the computed HMAC.
                if (!MessageDigest.isEqual(value, hmac(key, copy, at))) {
                    return null;
                }
                ret.put(type, new StunAttribute(type, value));
                return ret;
            }
            // A repeated attribute type replaces the earlier one.
            ret.put(type, new StunAttribute(type, value));
        }
        // If no MESSAGE-INTEGRITY is reached, the result is null.
        return null;
    }

    static byte[] xorKey(byte[] txid) {
        // Holds 16 bytes: an IPv4 address uses only the first four (the cookie), and an IPv6
        // address uses all of them.
        return ByteBuffer.allocate(16).putInt(COOKIE).put(txid).array();
    }

    public static StunAttribute xorMappedAddress(InetSocketAddress a, byte[] txid) {
        byte[] ip = a.getAddress().getAddress();
        byte[] key = xorKey(txid);
        ByteBuffer b = ByteBuffer.allocate(4 + ip.length);
        // Writes a zero byte, the family (1 for IPv4, 2 for IPv6), and the port XORed with the
        // cookie's top 16 bits, so port 5000 (0x1388) is sent as 0x329A.
        b.put((byte) 0).put((byte) (ip.length == 4 ? 1 : 2)).putShort((short) (a.getPort() ^ (COOKIE >>> 16)));
        for (int i = 0; i < ip.length; i++) {
            b.put((byte) (ip[i] ^ key[i]));
        }
        return new StunAttribute(XOR_MAPPED_ADDRESS, b.array());
    }
}
