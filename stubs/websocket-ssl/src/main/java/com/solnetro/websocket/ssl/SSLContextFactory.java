/*
 * Builds a TLS context: keys and trust come from the keystore file only when useKeystoreFile is
 * set, trustAllCerts replaces any trust managers, and null managers leave the platform defaults.
 */
package com.solnetro.websocket.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the websocket library's SSLContext factory: keys and trusted certificates come
 * from the configured keystore; with trustAllCerts every peer certificate is accepted.
 */
public final class SSLContextFactory {

  private SSLContextFactory() {
  }

  public static SSLContext createSSLContext(SSLConfiguration configuration) throws Exception {
    KeyManager[] keyManagers = null;
    TrustManager[] trustManagers = null;
    if (configuration.isUseKeystoreFile()) {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      try (InputStream in = new FileInputStream(configuration.getKeyStoreFilePath())) {
        keyStore.load(in, configuration.getKeyStorePassword());
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, configuration.getKeyStorePassword());
      keyManagers = keys.getKeyManagers();
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(keyStore);
      trustManagers = trust.getTrustManagers();
    }
    if (configuration.isTrustAllCerts()) {
      trustManagers = new TrustManager[] {new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      }};
    }
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers, trustManagers, null);
    return context;
  }
}
