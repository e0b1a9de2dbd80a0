/*
 * Hashes text to an upper-case hex string. It is an instance method, so callers create an MD5
 * object first.
 */
package app.telvono.com.yunjieapp.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * The 32 upper-case hex digits of the MD5 of the string's UTF-8 bytes.
     */
    public String getMD5ofStr(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02X on a Byte prints its unsigned two-digit value, so -1 becomes "FF" and 10
                // becomes "0A".
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
