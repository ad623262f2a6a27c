package com.solnetro.websocket.ssl;

/**
 * Stand-in for the websocket library's TLS settings: a keystore file and its password, whether to
 * use that file, and whether to trust every peer certificate.
 */
public class SSLConfiguration {

  private final String keyStoreFilePath;
  private final char[] keyStorePassword;
  private boolean trustAllCerts;
  private boolean useKeystoreFile;

  public SSLConfiguration(String keyStoreFilePath, char[] keyStorePassword) {
    this.keyStoreFilePath = keyStoreFilePath;
    this.keyStorePassword = keyStorePassword;
  }

  public String getKeyStoreFilePath() {
    return keyStoreFilePath;
  }

  char[] getKeyStorePassword() {
    return keyStorePassword;
  }

  boolean isTrustAllCerts() {
    return trustAllCerts;
  }

  public void setTrustAllCerts(boolean trustAllCerts) {
    this.trustAllCerts = trustAllCerts;
  }

  boolean isUseKeystoreFile() {
    return useKeystoreFile;
  }

  public void setUseKeystoreFile(boolean useKeystoreFile) {
    this.useKeystoreFile = useKeystoreFile;
  }
}
