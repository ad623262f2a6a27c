/*
 * Starts a one-node Redis cluster that accepts only TLS and does so from a self-signed certificate
 * made at runtime, then checks that RedisConnector connects to it over TLS. It is configured
 * through a YAML file that names the PKCS12 keystore. Setup calls keytool, redis-server and
 * redis-cli, so all three must be on the PATH. The node is shut down after all tests have run.
 */
package com.solnetro.srk.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solnetro.srk.connector.config.ConfigLoader;
import com.solnetro.srk.connector.redis.RedisConnector;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RedisConnector with a keystore in its settings, against a one-node Redis cluster that listens
 * for TLS only (127.0.0.1:7003); the connector is one per JVM.
 */
class RedisTlsConnectorTest {

  private static final String PORT = "7003";
  private static Path dir;

  /**
   * stderr is merged into stdout, and the output is read fully before waitFor, so a process that
   * writes a lot cannot block on a full pipe.
   */
  private static String run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    process.waitFor();
    return output;
  }

  /**
   * Every redis-cli call uses TLS on the test port and trusts the generated certificate as its CA,
   * because the node has no plain port.
   */
  private static String cli(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("redis-cli", "--tls", "--cacert",
        dir.resolve("cert.pem").toString(), "-p", PORT));
    command.addAll(List.of(args));
    return run(command.toArray(new String[0]));
  }

  /**
   * Writes DER bytes as PEM: Base64 in 64-character lines between BEGIN and END markers of the
   * given type.
   */
  private static void writePem(String name, String type, byte[] der) throws Exception {
    Files.writeString(dir.resolve(name), "-----BEGIN " + type + "-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n");
  }

  @BeforeAll
  static void startTlsNode() throws Exception {
    dir = Files.createTempDirectory("redis-tls");
    Path keystore = dir.resolve("redis.p12");
    run("keytool", "-genkeypair", "-alias", "redis", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      store.load(in, "secret".toCharArray());
    }
    // redis-server reads its key and certificate from PEM files, so both are taken out of the
    // keystore and written in that form.
    writePem("key.pem", "PRIVATE KEY", store.getKey("redis", "secret".toCharArray()).getEncoded());
    writePem("cert.pem", "CERTIFICATE", store.getCertificate("redis").getEncoded());
    String cert = dir.resolve("cert.pem").toString();
    // --port 0 turns off the plain listener. The self-signed certificate also serves as the CA
    // file. Client certificates are not required. Saving and the append-only file are turned off,
    // and daemonize lets run return while the server keeps running.
    run("redis-server", "--port", "0", "--tls-port", PORT, "--bind", "127.0.0.1", "--tls-cert-file", cert,
        "--tls-key-file", dir.resolve("key.pem").toString(), "--tls-ca-cert-file", cert,
        "--tls-auth-clients", "no", "--tls-cluster", "yes", "--cluster-enabled", "yes",
        "--cluster-config-file", dir.resolve("nodes.conf").toString(), "--dir", dir.toString(),
        "--daemonize", "yes", "--save", "", "--appendonly", "no");
    // Polls up to 50 times, 200 ms apart (about 10 seconds in all), until the node answers PING
    // over TLS.
    for (int i = 0; i < 50 && !cli("ping").contains("PONG"); i++) {
      Thread.sleep(200);
    }
    // A new cluster node owns no slots. Giving it all of 0 to 16383 lets the single node serve
    // every key and reach cluster_state:ok.
    cli("cluster", "addslotsrange", "0", "16383");
    for (int i = 0; i < 50 && !cli("cluster", "info").contains("cluster_state:ok"); i++) {
      Thread.sleep(200);
    }
    // The YAML gives the TLS node as the only server, plus the keystore path and password, which
    // is what makes the connector use TLS.
    Files.writeString(dir.resolve("tls.yaml"), "redis:\n  servers: [127.0.0.1:" + PORT + "]\n"
        + "  keyStoreFilePath: " + keystore + "\n  keyStorePassword: secret\n");
  }

  @AfterAll
  static void stopTlsNode() throws Exception {
    // nosave stops the node without writing a snapshot. The temporary directory is not removed.
    cli("shutdown", "nosave");
  }

  @Test
  void keystoreSettingsMakeTheConnectionTls() throws Exception {
    // The connector is built from the Redis section of the generated YAML, the same path real
    // configuration takes through ConfigLoader.
    RedisConnector redis = RedisConnector.getConnector(
        ConfigLoader.load(dir.resolve("tls.yaml").toString()).getRedis());
    redis.set("tls-key", "over tls");
    assertEquals("over tls", redis.get("tls-key"));
  }
}
