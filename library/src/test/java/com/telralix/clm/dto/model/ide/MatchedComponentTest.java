/*
 * Checks two derived properties of MatchedComponent: the security threat it reports as
 * vulnerabilities are added one by one, and the Maven coordinate getters, which take their values
 * from the component identifier's coordinate map only when its format is maven. Each test builds
 * its own component, so nothing is shared between them.
 */
package com.telralix.clm.dto.model.ide;

import com.telralix.clm.dto.model.SecurityVulnerability;
import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MatchedComponentTest
{
  @Test
  void securityThreatIsTheHighestSeverity() {
    MatchedComponent component = new MatchedComponent();
    // A component with no vulnerabilities reports a null threat, not zero.
    assertNull(component.getSecurityThreat());

    component.addSecurityVulnerability(new SecurityVulnerability("CVE-1", 4.3f));
    // A vulnerability with a null score still counts as an issue but plays no part in the maximum.
    component.addSecurityVulnerability(new SecurityVulnerability("CVE-2", null));
    component.addSecurityVulnerability(new SecurityVulnerability("CVE-3", 9.8f));
    component.addSecurityVulnerability(new SecurityVulnerability("CVE-4", 5.0f));

    // Worked: scores 4.3, none, 9.8 and 5.0 give a threat of 9.8, the largest, and four issues,
    // one for each add call.
    assertEquals(9.8f, component.getSecurityThreat());
    assertEquals(4, component.getSecurityIssues());
  }

  @Test
  void mavenCoordinatesFollowOnlyAMavenIdentifier() {
    Map<String, String> maven = new LinkedHashMap<>();
    maven.put("groupId", "org.example");
    maven.put("artifactId", "lib");
    maven.put("version", "1.2");
    maven.put("classifier", "tests");
    MatchedComponent component = new MatchedComponent();
    component.setComponentIdentifier(new ComponentIdentifier("maven", maven));

    assertEquals("org.example", component.getGroupId());
    assertEquals("lib", component.getArtifactId());
    assertEquals("1.2", component.getVersion());
    assertEquals("tests", component.getClassifier());

    // The npm identifier keeps its coordinates in the map, yet every Maven getter must return null
    // because the format is not maven.
    MatchedComponent npm = new MatchedComponent();
    npm.setComponentIdentifier(new ComponentIdentifier("npm", Map.of("packageId", "left-pad", "version", "1.3.0")));

    assertEquals("left-pad", npm.getComponentIdentifier().get("packageId"));
    assertNull(npm.getGroupId());
    assertNull(npm.getArtifactId());
    assertNull(npm.getVersion());
    assertNull(npm.getClassifier());
  }
}
