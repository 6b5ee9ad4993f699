/*
 * Not part of the polo library: the app's own bytes of the v2 pairing handshake that
 * AndroidTvPairingV2 sends and compares replies with (see ParingV2Start).
 */
package com.google.polo.pairing.message;

public class ParingV2ConfigurationMessage {

    /** configuration (field 30): encoding hexadecimal of 6 symbols, client role input. */
    public static byte[] byteMessage = {0x08, 0x02, 0x10, (byte) 0xC8, 0x01, (byte) 0xF2, 0x01, 0x08,
            0x0A, 0x04, 0x08, 0x03, 0x10, 0x06, 0x10, 0x01};

    /** The TV's configuration_ack (field 31); the TV now shows the PIN. */
    public static byte[] byteResponse = {0x08, 0x02, 0x10, (byte) 0xC8, 0x01, (byte) 0xFA, 0x01, 0x00};
}
