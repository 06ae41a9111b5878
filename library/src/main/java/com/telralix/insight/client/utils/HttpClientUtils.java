package com.telralix.insight.client.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.apache.http.HttpHeaders;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;

/**
 * Builds the HTTP clients that talk to the server.
 */
public final class HttpClientUtils
{
  private HttpClientUtils() {
  }

  /**
   * A client that sends the configuration's user and password (Basic authentication) with every request.
   */
  public static CloseableHttpClient create(final Configuration config) {
    String credentials = config.getUser() + ":" + config.getPassword();
    String authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    return HttpClients.custom()
        .setDefaultHeaders(Collections.singletonList(new BasicHeader(HttpHeaders.AUTHORIZATION, authorization)))
        .build();
  }

  /**
   * Where the server is, and who talks to it.
   */
  public static class Configuration
  {
    private final String serverUrl;

    private final String user;

    private final String password;

    public Configuration(final String serverUrl, final String user, final String password) {
      this.serverUrl = serverUrl;
      this.user = user;
      this.password = password;
    }

    public String getServerUrl() {
      return serverUrl;
    }

    public String getUser() {
      return user;
    }

    public String getPassword() {
      return password;
    }
  }
}
