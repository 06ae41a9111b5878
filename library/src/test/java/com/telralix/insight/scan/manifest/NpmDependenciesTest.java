/*
 * Exercises the NpmDependencies readers and writers: the JSON deserializer for both package-lock
 * layouts, the JSON serializer, and CycloneDX XML in both directions. It also covers the helpers
 * that cut dependency cycles and flatten the tree. read and write are thin wrappers, so each test
 * goes from a JSON string to the model and back to compact JSON.
 */
package com.telralix.insight.scan.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import zz.com.google.gson.JsonParser;

class NpmDependenciesTest
{
  private static NpmDependencies read(final String json) {
    return new NpmDependencies.NpmDependenciesDeserializer().deserialize(JsonParser.parseString(json));
  }

  private static String write(final NpmDependencies npmDependencies) {
    return new NpmDependencies.NpmDependenciesSerializer().serialize(npmDependencies).toString();
  }

  @Test
  void jsonOfLockfileVersion1KeepsRequiresAndNestedPackages() {
    NpmDependencies dependencies = read("""
        {"name":"app","version":"1.0.0","dependencies":{
          "a":{"version":"1.0.0","requires":{"b":"^1.0.0"},"dependencies":{"b":{"version":"1.5.0"}}},
          "d":{"version":"1.0.0","dev":true},
          "n":{"version":null}}}""");
    // With no lockfileVersion field, the version 1 layout of nested dependencies objects is
    // assumed.
    assertEquals(1, dependencies.lockfileVersion);
    NpmDependency a = dependencies.dependencies.iterator().next();
    // The requires map stays on the model, yet the JSON written below leaves it out. It also
    // leaves out d, marked dev, and n, whose version is null.
    assertEquals("^1.0.0", a.requires.get("b"));
    assertEquals("{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":"
        + "{\"a\":{\"version\":\"1.0.0\",\"dependencies\":{\"b\":{\"version\":\"1.5.0\"}}}}}", write(dependencies));
  }

  @Test
  void jsonOfLockfileVersion2ResolvesNestedPathsAndRequiredPeers() {
    NpmDependencies dependencies = read("""
        {"name":"app","version":"1.0.0","lockfileVersion":3,"packages":{
          "":{"name":"app","version":"1.0.0"},
          "node_modules/a":{"version":"1.0.0","dependencies":{"b":"^2"},
            "peerDependencies":{"p":"*","q":"*"},"peerDependenciesMeta":{"q":{"optional":true}}},
          "node_modules/a/node_modules/b":{"version":"2.0.0"},
          "node_modules/b":{"version":"3.0.0"},
          "node_modules/p":{"version":"1.0.0"},
          "node_modules/q":{"version":"1.0.0","devOptional":true}}}""");
    // The root entry under the empty key is left out, and so is q, which is devOptional and an
    // optional peer of a. p, a required peer, stays, and the order follows the packages entries.
    assertEquals(List.of("a@1.0.0", "b@2.0.0", "b@3.0.0", "p@1.0.0"),
        dependencies.dependencies.stream().map(Object::toString).collect(Collectors.toList()));
    NpmDependency a = dependencies.dependencies.iterator().next();
    // b resolves to 2.0.0 at a's nested path rather than to the top-level 3.0.0, and the required
    // peer p counts as a dependency of a.
    assertEquals("[b@2.0.0, p@1.0.0]", a.dependencies.toString());
    // a child is the same object as the package at its path
    assertTrue(dependencies.dependencies.stream().anyMatch(d -> d == a.dependencies.iterator().next()));
  }

  @Test
  void jsonOfLockfileVersion2KeepsTheTopLevelVersionOfAPackageAlsoNestedElsewhere() {
    NpmDependencies dependencies = read("""
        {"lockfileVersion":2,"packages":{
          "node_modules/a":{"version":"1.0.0"},
          "node_modules/b":{"version":"1.0.0","dependencies":{"a":"^2"}},
          "node_modules/b/node_modules/a":{"version":"2.0.0"}}}""");
    // The top level keeps a at 1.0.0, while the a at 2.0.0 that b needs is nested under b.
    assertEquals("{\"dependencies\":{\"a\":{\"version\":\"1.0.0\"},\"b\":{\"version\":\"1.0.0\","
        + "\"dependencies\":{\"a\":{\"version\":\"2.0.0\"}}}}}", write(dependencies));
  }

  @Test
  void cycloneDxKeepsTheRootAndEveryPackageOnce() {
    NpmDependencies dependencies = read("""
        {"name":"app","version":"1.0.0","dependencies":{
          "a":{"version":"1.0.0","dependencies":{"b":{"version":"2.0.0"}}},
          "b":{"version":"2.0.0"}}}""");
    String xml = new NpmDependencies.NpmDependenciesCycloneDxBomSerializer().serialize(dependencies);
    assertTrue(xml.contains("http://cyclonedx.org/schema/bom/1.3"), xml);

    NpmDependencies back = new NpmDependencies.NpmDependenciesCycloneDxBomDeserializer().deserialize(xml);
    assertEquals("app@1.0.0", back.name + "@" + back.version);
    // b comes back once even though it appears both at top level and under a; the root's name and
    // version come back apart from the package list.
    assertEquals("[a@1.0.0, b@2.0.0]", back.dependencies.toString());
  }

  @Test
  void cyclesAreCutWithALeafCopyOfThePackageSeenAbove() {
    NpmDependency a = new NpmDependency("a", "1.0.0");
    NpmDependency b = new NpmDependency("b", "1.0.0");
    NpmDependency c = new NpmDependency("c", "1.0.0");
    a.dependencies.add(b);
    b.dependencies.add(c);
    c.dependencies.add(a);
    NpmDependencies dependencies = new NpmDependencies();
    dependencies.dependencies.add(a);

    // the JSON serializer stops at a package already on the path
    assertEquals("{\"dependencies\":{\"a\":{\"version\":\"1.0.0\",\"dependencies\":{\"b\":{\"version\":\"1.0.0\","
        + "\"dependencies\":{\"c\":{\"version\":\"1.0.0\",\"dependencies\":{}}}}}}}}", write(dependencies));

    // After the cut, c points to a separate object equal to a but with no dependencies, so any
    // walk down the tree ends.
    NpmDependencies.filterCyclicDependencies(dependencies);
    NpmDependency leaf = c.dependencies.iterator().next();
    assertEquals(a, leaf);
    assertNotSame(a, leaf);
    assertTrue(leaf.dependencies.isEmpty());
    // Flattening visits a, b, c and then the leaf copy, which is why a is listed twice.
    assertEquals(List.of(a, b, c, a), NpmDependencies.getFlattenedDependencies(dependencies.dependencies));
  }
}
