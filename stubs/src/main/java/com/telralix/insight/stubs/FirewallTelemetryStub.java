// A stand-in for the Telralix Insight server's firewall telemetry endpoint, for tests and local tries.
package com.telralix.insight.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves {@value #PATH} on 127.0.0.1: accepts a POST that carries the configured user and password (Basic
 * authentication), keeps and prints its body, and answers anything else with an ErrorData-shaped JSON body.
 *
 * <p>Settings (system property or {@code name=value} argument): {@code port} (0 picks a free one),
 * {@code user}, {@code password}.
 */
public final class FirewallTelemetryStub
    implements AutoCloseable
{
  public static final String PATH = "/rest/integration/repositories/firewall-telemetry";

  private final String user;

  private final String password;

  private final List<String> posted = new CopyOnWriteArrayList<>();

  private HttpServer server;

  public FirewallTelemetryStub(final String user, final String password) {
    this.user = user;
    this.password = password;
  }

  public static void main(final String[] args) throws Exception {
    FirewallTelemetryStub stub = new FirewallTelemetryStub(setting(args, "user", "admin"),
        setting(args, "password", "admin123"));
    stub.start(Integer.parseInt(setting(args, "port", "0")));
    System.out.println("Firewall telemetry stand-in listening on " + stub.getUrl() + PATH.substring(1)
        + " (user " + stub.user + ")");
    Thread.currentThread().join();
  }

  private static String setting(final String[] args, final String name, final String defaultValue) {
    for (String arg : args) {
      String stripped = arg.startsWith("--") ? arg.substring(2) : arg;
      if (stripped.startsWith(name + "=")) {
        return stripped.substring(name.length() + 1);
      }
    }
    return System.getProperty(name, defaultValue);
  }

  public FirewallTelemetryStub start(final int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
    return this;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The server's base URL, ending with "/". */
  public String getUrl() {
    return "http://127.0.0.1:" + getPort() + "/";
  }

  /** The bodies of the accepted posts, in order. */
  public List<String> getPosted() {
    return posted;
  }

  @Override
  public void close() {
    if (server != null) {
      server.stop(0);
    }
  }

  private void handle(final HttpExchange exchange) throws IOException {
    try {
      String body;
      try (InputStream in = exchange.getRequestBody()) {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      if (!PATH.equals(exchange.getRequestURI().getPath())) {
        refuse(exchange, 404, "No resource at " + exchange.getRequestURI().getPath());
        return;
      }
      if (!"POST".equals(exchange.getRequestMethod())) {
        refuse(exchange, 405, "Method " + exchange.getRequestMethod() + " is not allowed");
        return;
      }
      String caller = authenticatedUser(exchange.getRequestHeaders().getFirst("Authorization"));
      if (caller == null) {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Insight\"");
        refuse(exchange, 401, "Authentication failed: invalid user or password");
        return;
      }
      posted.add(body);
      System.out.println("Firewall telemetry from " + caller + ": " + body);
      exchange.sendResponseHeaders(204, -1);
    }
    finally {
      exchange.close();
    }
  }

  private String authenticatedUser(final String authorization) {
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return null;
    }
    String credentials;
    try {
      credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
    return credentials.equals(user + ":" + password) ? user : null;
  }

  private static void refuse(final HttpExchange exchange, final int status, final String message)
      throws IOException
  {
    byte[] json = ("{\"errorMessage\":\"" + jsonEscape(message) + "\",\"isSystemError\":false}")
        .getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, json.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(json);
    }
  }

  private static String jsonEscape(final String text) {
    StringBuilder escaped = new StringBuilder();
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\') {
        escaped.append('\\').append(c);
      }
      else if (c < 0x20) {
        escaped.append(String.format("\\u%04x", (int) c));
      }
      else {
        escaped.append(c);
      }
    }
    return escaped.toString();
  }
}
