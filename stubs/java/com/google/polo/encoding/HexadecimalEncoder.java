/*
 * Replacement of the Google TV pairing ("polo") library, which no registry serves: only the members
 * this app calls. Turns the hexadecimal digits of a pairing PIN into bytes.
 */
package com.google.polo.encoding;

public class HexadecimalEncoder {

    /** Two digits a byte; an odd or non-hexadecimal string is refused. */
    public byte[] decodeToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
