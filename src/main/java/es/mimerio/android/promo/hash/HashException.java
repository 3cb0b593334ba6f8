/*
 * Checked exception, with or without a message, that ShaHasher throws when hashing fails.
 */
package es.mimerio.android.promo.hash;

public class HashException extends Exception {
    public HashException() { super(); }
    public HashException(String message) { super(message); }
}
