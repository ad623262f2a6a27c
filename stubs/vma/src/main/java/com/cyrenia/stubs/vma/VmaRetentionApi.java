package com.cyrenia.stubs.vma;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Stand-in for the VMA server's retention API: GET /api/retentions with HTTP Basic credentials
 * answers the content of its policy file (a JSON array of retention objects), read on every
 * request; wrong or missing credentials get 401.
 */
public final class VmaRetentionApi {

  private VmaRetentionApi() {
  }

  /** Arguments: port, user, password, policy file. */
  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
    System.out.println("VMA retention API stand-in on http://127.0.0.1:" + args[0] + "/api/retentions");
  }

  public static HttpServer start(int port, String user, String password, Path policyFile) throws IOException {
    String expected = "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/retentions", exchange -> {
      if (!"GET".equals(exchange.getRequestMethod())) {
        reply(exchange, 405, "{\"error\": \"method not allowed\"}");
      } else if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        reply(exchange, 401, "{\"error\": \"unauthorized\"}");
      } else {
        reply(exchange, 200, Files.readString(policyFile).trim());
      }
    });
    server.start();
    return server;
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
