/*
 * Lazily built singleton that turns the certificate in the raw resource cacert into an SSLContext
 * whose trust store holds only that certificate. It hands out socket factories from that context.
 * Any failure while reading the certificate or building the context is logged and leaves
 * sslContext null, so getSocketFactory then returns null.
 */
package com.alsavex.common.library.ssl;

import com.alsavex.common.library.R;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.widgets.ResourceProperties;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SslSocketFactoryProvider {
    private SSLContext sslContext;

    private static SslSocketFactoryProvider instance;

    public static synchronized SslSocketFactoryProvider getInstance() {
        if (instance == null) {
            instance = new SslSocketFactoryProvider();
        }
        return instance;
    }

    private SslSocketFactoryProvider() {
        try {
            ResourceProperties.getProperties();
            InputStream caInput = new BufferedInputStream(CommonApplicationDelegate.getContext().getResources().openRawResource(R.raw.cacert));

            Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(caInput);
            Logger.logVerbose("SSLUtils", ca.toString());

            // An empty key store of the platform's default type is loaded with null and given the
            // one certificate under the alias ca. TLS peers are therefore accepted only if their
            // chain leads to that certificate.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            trustStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            // Create an SSLContext that uses our TrustManager
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented, and a null random source
            // selects the default one.
            sslContext.init(null, tmf.getTrustManagers(), null);


        } catch (Exception e) {
            Logger.logErrorWithThrowable("SSLUtils", "Error reading TLService certificate", e);
        }
    }

    public SSLSocketFactory getSocketFactory() {
        // Callers must handle null, which is returned when construction failed.
        return sslContext != null ? sslContext.getSocketFactory() : null;
    }
}
