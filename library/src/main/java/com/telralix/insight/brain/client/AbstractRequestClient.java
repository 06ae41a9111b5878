package com.telralix.insight.brain.client;

import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.json.store.JsonUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the clients of the server's REST resources.
 */
public abstract class AbstractRequestClient
{
  private static final Logger log = LoggerFactory.getLogger(AbstractRequestClient.class);

  private final HttpClientUtils.Configuration config;

  protected AbstractRequestClient(final HttpClientUtils.Configuration config) {
    this.config = config;
  }

  /**
   * A request for the given path under the server's URL.
   */
  protected Request path(final String path) {
    String serverUrl = config.getServerUrl();
    URI base = URI.create(serverUrl.endsWith("/") ? serverUrl : serverUrl + "/");
    return new Request(config, base.resolve(path));
  }

  /**
   * @throws IOException when the response has an error status, with the server's message where the body holds one
   */
  protected void verifyStatusCode(final HttpResponse response) throws IOException {
    int status = response.getStatusLine().getStatusCode();
    if (status >= 200 && status < 300) {
      return;
    }
    String message = response.getStatusLine().toString();
    HttpEntity entity = response.getEntity();
    if (entity != null) {
      try {
        ErrorData errorData = JsonUtils.parse(EntityUtils.toByteArray(entity), ErrorData.class);
        if (errorData != null && errorData.errorMessage != null) {
          message += ": " + errorData.errorMessage;
        }
      }
      catch (IOException e) {
        log.debug("Response body of {} holds no error data", message, e);
      }
    }
    throw new IOException(message);
  }

  /**
   * A request for one URL of the server.
   */
  public static class Request
  {
    private final HttpClientUtils.Configuration config;

    private final URI uri;

    Request(final HttpClientUtils.Configuration config, final URI uri) {
      this.config = config;
      this.uri = uri;
    }

    /**
     * Posts the entity; the returned response holds its body in memory and needs no closing.
     */
    public HttpResponse post(final HttpEntity entity) throws IOException {
      HttpPost post = new HttpPost(uri);
      post.setEntity(entity);
      try (CloseableHttpClient client = HttpClientUtils.create(config);
          CloseableHttpResponse response = client.execute(post)) {
        if (response.getEntity() != null) {
          response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        return response;
      }
    }
  }
}
