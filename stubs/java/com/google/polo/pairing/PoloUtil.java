/*
 * Replacement of the Google TV pairing ("polo") library, which no registry serves: only the members
 * this app calls. The certificates of a TLS session, and hex dumps for the log.
 */
package com.google.polo.pairing;

import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class PoloUtil {

    /** The certificate this side presented, or null when it sent none. */
    public static Certificate getLocalCert(SSLSession session) {
        Certificate[] certs = session.getLocalCertificates();
        return certs == null || certs.length == 0 ? null : certs[0];
    }

    public static Certificate getPeerCert(SSLSession session) throws SSLPeerUnverifiedException {
        return session.getPeerCertificates()[0];
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
