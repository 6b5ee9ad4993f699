/*
 * Replacement of the Google TV pairing ("polo") library, which no registry serves: only the members
 * this app calls. The two certificates of a pairing session; which certificate is the client's
 * depends on the side this end plays.
 */
package com.google.polo.pairing;

import com.google.polo.exception.PoloException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class PairingContext {

    private final Certificate localCertificate;
    private final Certificate peerCertificate;
    private final boolean isServer;

    /** The session's streams stay the caller's: nothing here reads or writes them. */
    public PairingContext(Certificate localCertificate, Certificate peerCertificate,
                          InputStream inputStream, OutputStream outputStream, boolean isServer) {
        this.localCertificate = localCertificate;
        this.peerCertificate = peerCertificate;
        this.isServer = isServer;
    }

    /** Completes the TLS handshake (getSession does) and takes both certificates from it. */
    public static PairingContext fromSslSocket(SSLSocket socket, boolean isServer)
            throws PoloException, IOException {
        SSLSession session = socket.getSession();
        Certificate local = PoloUtil.getLocalCert(session);
        if (local == null) {
            throw new PoloException("TLS handshake failed or sent no client certificate");
        }
        return new PairingContext(local, PoloUtil.getPeerCert(session),
                socket.getInputStream(), socket.getOutputStream(), isServer);
    }

    public Certificate getClientCertificate() {
        return isServer ? peerCertificate : localCertificate;
    }

    public Certificate getServerCertificate() {
        return isServer ? localCertificate : peerCertificate;
    }
}
