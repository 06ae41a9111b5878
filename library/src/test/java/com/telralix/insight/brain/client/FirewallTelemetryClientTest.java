/*
 * Runs FirewallTelemetryClient against a local FirewallTelemetryStub that expects one user name
 * and password and records the bodies it accepts. A new stub is started before each test and
 * closed after it, so posts recorded in one test never reach another. One test checks the JSON the
 * client sends; the other checks that a rejected login comes back as an IOException carrying the
 * status and the server's message.
 */
package com.telralix.insight.brain.client;

import com.telralix.clm.dto.model.repository.FirewallTelemetry;
import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.stubs.FirewallTelemetryStub;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import zz.com.fasterxml.jackson.databind.JsonNode;
import zz.com.fasterxml.jackson.databind.ObjectMapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FirewallTelemetryClientTest
{
  private FirewallTelemetryStub stub;

  @BeforeEach
  void startStub() throws IOException {
    // Started with port 0; the tests read the real address back through getUrl and getPort instead
    // of assuming one.
    stub = new FirewallTelemetryStub("telemetry", "s3cret").start(0);
  }

  @AfterEach
  void stopStub() {
    stub.close();
  }

  @Test
  void postsTelemetryAsJsonWithTheConfiguredCredentials() throws IOException {
    FirewallTelemetry telemetry = new FirewallTelemetry();
    telemetry.setRepositoryManagerId("rm-1");
    telemetry.setRepositoryCount(3);
    telemetry.setQuarantinedComponentCount(7);

    new FirewallTelemetryClient(new HttpClientUtils.Configuration(stub.getUrl(), "telemetry", "s3cret"))
        .postFirewallTelemetryData(telemetry);

    // Exactly one body must arrive for one call.
    assertEquals(1, stub.getPosted().size());
    JsonNode posted = new ObjectMapper().readTree(stub.getPosted().get(0));
    assertEquals("rm-1", posted.get("repositoryManagerId").asText());
    assertEquals(3, posted.get("repositoryCount").asInt());
    assertEquals(7, posted.get("quarantinedComponentCount").asLong());
  }

  @Test
  void wrongPasswordEndsInTheServersMessage() {
    String url = "http://127.0.0.1:" + stub.getPort();  // no trailing slash
    FirewallTelemetryClient client = new FirewallTelemetryClient(
        new HttpClientUtils.Configuration(url, "telemetry", "wrong"));

    // An empty telemetry object is enough, since the request must fail on its credentials.
    IOException e = assertThrows(IOException.class, () -> client.postFirewallTelemetryData(new FirewallTelemetry()));

    assertTrue(e.getMessage().contains("401"), e.getMessage());
    assertTrue(e.getMessage().contains("Authentication failed: invalid user or password"), e.getMessage());
    // The failed login must leave nothing recorded by the stub.
    assertTrue(stub.getPosted().isEmpty());
  }
}
