/*
 * Not part of the polo library: the app's own bytes of the v2 pairing handshake that
 * AndroidTvPairingV2 compares replies with. Each is a v2 OuterMessage: protocol_version 2
 * (08 02), status 200 (10 C8 01), then one message field.
 */
package com.google.polo.pairing.message;

public class ParingV2Start {

    /** The TV's pairing_request_ack (field 11), with no server name. */
    public static byte[] byteResponse = {0x08, 0x02, 0x10, (byte) 0xC8, 0x01, 0x5A, 0x00};
}
