package com.telralix.nexus.git.utils;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VersionRemediationTitleGeneratorTest
{
  private static ComponentIdentifier maven(final String groupId, final String artifactId, final String version) {
    Map<String, String> coordinates = new LinkedHashMap<>();
    coordinates.put("groupId", groupId);
    coordinates.put("artifactId", artifactId);
    coordinates.put("version", version);
    return new ComponentIdentifier("maven", coordinates);
  }

  @Test
  void joinsThePrefixTheNamedPartsAndTheTargetVersion() {
    VersionRemediationTitleGenerator generator = new VersionRemediationTitleGenerator();
    assertEquals("my-app/org.example/lib/1.0-to-1.2",
        generator.generateBranchNameForVersionRemediation("my-app", maven("org.example", "lib", "1.0"), "1.2"));
    assertEquals("org.example/lib/1.0-to-1.2",
        generator.generateBranchNameForVersionRemediation(null, maven("org.example", "lib", "1.0"), "1.2"));
  }

  @Test
  void removesBannedSequencesAndControlCharacters() {
    assertEquals("team/orgexample/lib-x/1.0-to-1.2",
        new VersionRemediationTitleGenerator().generateBranchNameForVersionRemediation(
            "/team/", maven("org..example", "l?i*b\\~^:-x[@{\u0007\u007f", "1.0 "), "1.2.lock"));
  }

  @Test
  void abbreviatesEachPartAndTheWholeTitle() {
    assertEquals("org.examp_/lib/1.0-to-2.0",
        new VersionRemediationTitleGenerator(10, 243).generateBranchNameForVersionRemediation(
            null, maven("org.example.deep", "lib", "1.0"), "2.0"));
    assertEquals("org.example/library/1.0-to-2._",
        new VersionRemediationTitleGenerator(50, 30).generateBranchNameForVersionRemediation(
            null, maven("org.example", "library", "1.0"), "2.0.1"));
  }
}
