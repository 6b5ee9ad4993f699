/*
 * Replacement of the Google TV pairing ("polo") library, which no registry serves: only the members
 * this app calls. The challenge hash of a pairing: SHA-256 over the client's RSA modulus and
 * exponent, the server's, and the nonce (the PIN's digits after the first two), each number
 * without leading zero bytes.
 */
package com.google.polo.pairing;

import com.google.polo.exception.PoloException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;

public class PoloChallengeResponse {

    public interface DebugLogger {
        void debug(String message);

        void verbose(String message);
    }

    private final Certificate clientCertificate;
    private final Certificate serverCertificate;
    private final DebugLogger logger;

    public PoloChallengeResponse(Certificate clientCertificate, Certificate serverCertificate,
                                 DebugLogger logger) {
        this.clientCertificate = clientCertificate;
        this.serverCertificate = serverCertificate;
        this.logger = logger;
    }

    public byte[] getAlpha(byte[] nonce) throws PoloException {
        RSAPublicKey client = rsaKey(clientCertificate);
        RSAPublicKey server = rsaKey(serverCertificate);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(unsignedBytes(client.getModulus()));
            digest.update(unsignedBytes(client.getPublicExponent()));
            digest.update(unsignedBytes(server.getModulus()));
            digest.update(unsignedBytes(server.getPublicExponent()));
            digest.update(nonce);
            byte[] alpha = digest.digest();
            logger.verbose("alpha " + PoloUtil.bytesToHexString(alpha) + " for nonce "
                    + PoloUtil.bytesToHexString(nonce));
            return alpha;
        } catch (NoSuchAlgorithmException e) {
            throw new PoloException(e);
        }
    }

    private RSAPublicKey rsaKey(Certificate certificate) throws PoloException {
        PublicKey key = certificate.getPublicKey();
        if (!(key instanceof RSAPublicKey)) {
            logger.debug("not an RSA key: " + key.getAlgorithm());
            throw new PoloException("an RSA certificate is needed");
        }
        return (RSAPublicKey) key;
    }

    private static byte[] unsignedBytes(BigInteger value) {
        byte[] bytes = value.abs().toByteArray();
        int start = 0;
        while (start < bytes.length - 1 && bytes[start] == 0) {
            start++;
        }
        byte[] out = new byte[bytes.length - start];
        System.arraycopy(bytes, start, out, 0, out.length);
        return out;
    }
}
