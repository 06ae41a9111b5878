/*
 * Serializes firewall telemetry to JSON and POSTs it to one fixed resource. It relies on the
 * inherited path and verifyStatusCode helpers and returns nothing.
 */
package com.telralix.insight.brain.client;

import com.telralix.clm.dto.model.repository.FirewallTelemetry;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.json.store.JsonUtils;

import java.io.IOException;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

/**
 * Client for Firewall Telemetry resource.
 */
public class FirewallTelemetryClient
    extends AbstractRequestClient
{
  /**
   * Relative path, passed to the inherited path helper to build the request.
   */
  private static final String RESOURCE_PATH = "rest/integration/repositories/firewall-telemetry";

  public FirewallTelemetryClient(final HttpClientUtils.Configuration config) {
    super(config);
  }

  public void postFirewallTelemetryData(final FirewallTelemetry firewallTelemetry)
      throws IOException
  {
    // The whole object is serialized to JSON bytes before any request is made.
    ByteArrayEntity entity = new ByteArrayEntity(JsonUtils.generate(firewallTelemetry),
        ContentType.APPLICATION_JSON);

    verifyStatusCode(path(RESOURCE_PATH).post(entity));
  }
}
