/*
 * Holds the salt and expected PBKDF2 digest that the PIN dialog checks entered PINs against.
 */
package ru.zalletix.home;

/** Salt and PBKDF2WithHmacSHA256 hash (120000 iterations, 256 bits) of the service PIN. */
final class PinConfig {
        static final byte[] SALT = {104, -58, 105, -120, -6, -100, -56, -37, -18, -126, 66, 30, -22, -49, -124, 84};
        static final byte[] HASH = {15, 17, -52, 49, -49, 104, 18, -65, 58, -113, -63, -5, -44, 28, -81, -111,
                        -4, 32, -114, -60, -123, -22, 39, 110, 120, -54, -83, 48, -109, -82, -19, -47};
}
