/*
 * Hashes a string with the MessageDigest named "SHA" and returns the digest as lowercase hex,
 * turning algorithm and encoding errors into HashException.
 */
package es.mimerio.android.promo.hash;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaHasher {

    public static String hashString(String message) throws HashException {

        try {
            return hashString(message, MessageDigest.getInstance("SHA"));
        } catch (NoSuchAlgorithmException e) {
            throw new HashException(e.getMessage());
        }


    }


    private static String hashString(String message, MessageDigest algorithm)
            throws HashException {
        try {
            // ISO-8859-1 maps each encodable character to one byte, which is why the character
            // count is used as the byte length below.
            byte[] bytes = message.getBytes("iso-8859-1");
            algorithm.update(bytes, 0, message.length());
            byte[] hash = algorithm.digest();
            return toHex(hash);
        } catch (UnsupportedEncodingException e) {
            throw new HashException(e.getMessage());
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // The unsigned shift plus mask yields 0 to 15 even for negative bytes; byte 0xAB (-85)
            // gives high 10 and low 11, written as "ab".
            int higherhalf = (b >>> 4) & 0x0f;
            int lowerhalf = b & 0x0f;
            // Two passes: the first writes the high nibble, then the low nibble is swapped in and
            // written, so each byte yields exactly two characters.
            for (int idx = 0; idx < 2; ++idx) {
                if (higherhalf >= 0 && higherhalf <= 9)
                    hexString.append((char) ('0' + higherhalf));
                else
                    hexString.append((char) ('a' + higherhalf - 10));
                higherhalf = lowerhalf;
            }
        }
        return hexString.toString();
    }
}
