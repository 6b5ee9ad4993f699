package com.brimevo;

import android.content.Context;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The phone's identity towards every Android TV: one RSA key with a self-signed certificate, made
 * on first load and kept in a key store file of the app, plus the certificates of the TVs it has
 * paired with, which are the ones its trust managers accept. A TV binds its pairing to the client
 * certificate, so clear() makes every TV ask for a PIN again.
 */
public class KeyStoreManager {

    private static final String FILE_NAME = "androidtv.keystore";
    private static final String CLIENT_ALIAS = "client";
    private static final char[] PASSWORD = "androidtv".toCharArray();

    private final File file;
    private KeyStore keyStore;

    /** Loads the key store, or creates it with a new identity; slow, so KeyStoreLoadTask runs it. */
    public KeyStoreManager(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        try {
            load();
        } catch (Exception e) {
            throw new IllegalStateException("Android TV key store", e);
        }
    }

    private synchronized void load() throws Exception {
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, PASSWORD);
            }
        } else {
            keyStore.load(null, PASSWORD);
        }
        if (!keyStore.containsAlias(CLIENT_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=" + UUID.randomUUID());
            long now = System.currentTimeMillis();
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                            new Date(now + 20 * 365 * 86400000L), name, keyPair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
            keyStore.setKeyEntry(CLIENT_ALIAS, keyPair.getPrivate(), PASSWORD, new Certificate[]{certificate});
            save();
        }
    }

    private void save() throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, PASSWORD);
        }
    }

    public synchronized KeyManager[] getKeyManagers() throws GeneralSecurityException {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, PASSWORD);
        return factory.getKeyManagers();
    }

    /** Trusts the TVs stored by storeCertificate. */
    public synchronized TrustManager[] getTrustManagers() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        return factory.getTrustManagers();
    }

    /** Keeps a paired TV's certificate, under an alias made from its own bytes. */
    public synchronized void storeCertificate(Certificate certificate) {
        try {
            keyStore.setCertificateEntry("tv-" + UUID.nameUUIDFromBytes(certificate.getEncoded()), certificate);
            save();
        } catch (Exception e) {
            throw new IllegalStateException("Android TV key store", e);
        }
    }

    /** Forgets the identity and every paired TV, and starts over with a new identity. */
    public synchronized void clear() {
        file.delete();
        try {
            load();
        } catch (Exception e) {
            throw new IllegalStateException("Android TV key store", e);
        }
    }
}
