/*
 * Builds, at most once per process, a TLS context that trusts one certificate from the app's
 * assets: the constructor puts it into an empty key store, derives trust managers from that store
 * and initialises the SSLContext with them; getInstance creates it lazily under a lock from the
 * application context.
 */
package com.sybenor.android.sdk.utils;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The certificate pin: TLS that trusts only the service's certificate, read from the app's assets
 * (tectonic.cer).
 */
public class KeyPinStore {

    private static final String CERTIFICATE_ASSET = "tectonic.cer";

    private static KeyPinStore instance;

    private final SSLContext context;
    private final TrustManager[] trustManagers;

    private KeyPinStore(Context ctx) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store, which must happen before setCertificateEntry;
        // the certificate is then the store's only entry.
        keyStore.load(null, null);
        try (InputStream in = ctx.getAssets().open(CERTIFICATE_ASSET)) {
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
            keyStore.setCertificateEntry("pin", certificate);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        trustManagers = factory.getTrustManagers();
        context = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered; a null SecureRandom takes the
        // default source.
        context.init(null, trustManagers, null);
    }

    public static synchronized KeyPinStore getInstance(Context ctx) throws Exception {
        // If construction throws, for a missing asset or an unreadable certificate, instance stays
        // null and the next call tries again.
        if (instance == null) {
            instance = new KeyPinStore(ctx.getApplicationContext());
        }
        return instance;
    }

    public SSLContext getContext() {
        return context;
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }
}
