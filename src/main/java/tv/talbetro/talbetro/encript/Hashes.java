/*
 * Produces lowercase hex SHA-1 digests and HMAC-SHA1 signatures of strings. Both public methods
 * pass the raw digest bytes through toHex, which writes two characters per byte, so any SHA-1
 * result is 40 characters long.
 */
package tv.talbetro.talbetro.encript;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Hashes {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String hmacSha1Hex(String key, String data) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(secretKeySpec);
        
        return toHex(mac.doFinal(data.getBytes("UTF-8")));
    }

    public static String sha1Hex(String data) throws NoSuchAlgorithmException {
        MessageDigest crypt = MessageDigest.getInstance("SHA-1");
        // Unlike hmacSha1Hex, this method encodes the input with the platform default charset
        // rather than naming UTF-8.
        return toHex(crypt.digest(data.getBytes()));
    }

    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a signed byte into 0..255. For example, byte -1 becomes 255
            // and writes "ff". Without the mask, the unsigned shift of a negative int would give
            // an out-of-range index into HEX_DIGITS.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

}
