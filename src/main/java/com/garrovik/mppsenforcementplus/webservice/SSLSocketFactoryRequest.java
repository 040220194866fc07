/*
 * Supplies TLS sockets for the https scheme that RequestSender registers. The Apache
 * SSLSocketFactory base is built from the given KeyStore. Both createSocket overrides, however,
 * take their sockets from a separate SSLContext, created for the TLSv1.2 protocol name and
 * initialized without key managers or a random source of its own.
 */
package com.garrovik.mppsenforcementplus.webservice;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SSLSocketFactoryRequest extends SSLSocketFactory {
    private SSLContext sslContext;
    private static final String PROTOCOL_DEFAULT = "TLSv1.2";
    private TrustManager[] trustManagers = null;

    /**
     * Package-private entry point that RequestSender uses; it fixes the protocol to
     * PROTOCOL_DEFAULT.
     */
    SSLSocketFactoryRequest(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        this(truststore, PROTOCOL_DEFAULT);
    }

    private SSLSocketFactoryRequest(KeyStore truststore, String protocol)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // null trust managers: the default system trust managers are used
        sslContext = SSLContext.getInstance(protocol);
        sslContext.init(null, trustManagers, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the context's factory; the connection layer connects
        // it afterwards.
        return this.sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return this.sslContext.getSocketFactory().createSocket(socket, host,
                port, autoClose);
    }

    @SuppressWarnings("unused")
    private void initAllTrustManager() {
        trustManagers = new TrustManager[1];
        trustManagers[0] = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) {

            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
    }
}
