/*
 * Holds the salt and expected PBKDF2 digest that the PIN dialog checks entered PINs against.
 */
package ru.zalletix.home;

/** Salt and PBKDF2WithHmacSHA256 hash (120000 iterations, 256 bits) of the service PIN. */
final class PinConfig {
        // Placeholder values; supply the real salt and hash.
        static final byte[] SALT = new byte[16];
        static final byte[] HASH = new byte[32];
}
