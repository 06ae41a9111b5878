/*
 * Checks that ComponentFact filters the pathnames it is given and keeps constraint facts in the
 * order they were added, and that Stage accepts exactly the six listed stage type ids while
 * rejecting the proxy id and null.
 */
package com.telralix.clm.dto.model.policy;

import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ComponentFactTest
{
  @Test
  void dropsBlankPathnamesAndKeepsConstraintFacts() {
    ComponentFact fact = new ComponentFact(new ComponentIdentifier("npm", Map.of("packageId", "a", "version", "1")),
        "0123456789abcdef0123");
    // Empty, whitespace-only and null entries are dropped, and the null list on the next call adds
    // nothing, leaving the two real paths in their order.
    fact.addPathnames(Arrays.asList("lib/a.js", "", "   ", null, "lib/b.js"));
    fact.addPathnames(null);
    assertEquals(List.of("lib/a.js", "lib/b.js"), fact.getPathnames());

    assertTrue(fact.getConstraintFacts().isEmpty());
    ConstraintFact critical = new ConstraintFact("c1", "Critical vulnerability", true);
    ConstraintFact license = new ConstraintFact("c2", "Copyleft license", false);
    fact.addConstraintFact(critical);
    fact.addConstraintFact(license);
    // Comparing lists rather than sets proves the order: critical was added first.
    assertEquals(List.of(critical, license), fact.getConstraintFacts());
  }

  @Test
  void knowsTheSixStagesButNotProxy() {
    for (String stage : List.of("develop", "source", "build", "stage-release", "release", "operate")) {
      assertTrue(Stage.isValidStageTypeId(stage), stage);
    }
    // ID_PROXY is a constant of Stage, yet it must not pass as a stage type id.
    assertFalse(Stage.isValidStageTypeId(Stage.ID_PROXY));
    assertFalse(Stage.isValidStageTypeId(null));
  }
}
