/*
 * Runs GroovyBuildFileReader over build.gradle scripts written to a temporary folder. Each script
 * is read both from a Path and from a TFile, so the two entry points are checked against the same
 * expectations. The resulting BuildModel gives configurations with what they extend from,
 * dependency declarations, ext and def properties, and the set of configurations counted as
 * compile scope.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zz.de.schlichtherle.truezip.file.TFile;

class GroovyBuildFileReaderTest
{
  @TempDir
  Path dir;

  private BuildModel[] readFromPathAndTFile(final String script) throws Exception {
    Path file = Files.writeString(dir.resolve("build.gradle"), script);
    GroovyBuildFileReader reader = new GroovyBuildFileReader();
    return new BuildModel[] {reader.read(file), reader.read(new TFile(file.toFile()))};
  }

  @Test
  void readCollectsConfigurationsDependenciesAndPropertiesFromPathAndTFile() throws Exception {
    BuildModel[] models = readFromPathAndTFile("""
        plugins { id 'java' }
        def guavaVersion = '32.1'
        ext { slf4jVersion = '2.0.9'; release = "${guavaVersion}-jre" }
        ext.lang3 = '3.14'
        project.ext.unknownBased = "${nowhere}"
        configurations {
          provided
          compileOnly.extendsFrom provided
          tool { extendsFrom implementation, configurations.runtimeOnly }
        }
        dependencies {
          implementation "com.google.guava:guava:${guavaVersion}"
          api group: 'org.slf4j', name: 'slf4j-api', version: slf4jVersion
          implementation("org.apache.commons:commons-lang3:$lang3") { exclude group: 'x' }
          runtimeOnly 'io.netty:netty-native:4.1:linux@so', 'g:unversioned'
          testImplementation 'org.junit:junit-bom:5.10.0'
          implementation project(':core'), files('lib/a.jar')
        }
        class Helper { def dependencies() { implementation 'not:a:dependency' } }
        """);
    for (BuildModel model : models) {
      // The configurations. prefix is dropped from parent names, and provided, declared without a
      // body, maps to an empty set.
      assertEquals(Map.of("provided", Set.of(), "compileOnly", Set.of("provided"),
          "tool", Set.of("implementation", "runtimeOnly")), model.getConfigurations());
      // Notations keep references rather than values, with ${guavaVersion} written back as
      // $guavaVersion, and the classifier and @so extension stay. The second notation on a line
      // gets its own entry, with a null version. project(...), files(...) and the call inside
      // class Helper give no entry.
      assertEquals(List.of(
              "implementation com.google.guava:guava:$guavaVersion",
              "api org.slf4j:slf4j-api:${slf4jVersion}",
              "implementation org.apache.commons:commons-lang3:$lang3",
              "runtimeOnly io.netty:netty-native:4.1:linux@so",
              "runtimeOnly g:unversioned:null",
              "testImplementation org.junit:junit-bom:5.10.0"),
          model.getDependencies().stream().map(Object::toString).collect(Collectors.toList()));
      // a value referring to other properties is stored resolved; one that cannot be resolved is not stored
      assertEquals(Map.of("guavaVersion", "32.1", "slf4jVersion", "2.0.9", "release", "32.1-jre", "lang3", "3.14"),
          model.getProperties());
      // Both the $name and ${name} forms resolve, to 32.1 and 32.1-jre.
      assertEquals("32.1/32.1-jre", model.resolveProperties("$guavaVersion/${release}"));
      // One unknown reference makes the whole result null rather than a partial string.
      assertNull(model.resolveProperties("${guavaVersion}-$nowhere"));
    }
  }

  @Test
  void compileScopeIsTheStandardConfigurationsAndWhatTheyExtendFrom() throws Exception {
    BuildModel model = readFromPathAndTFile("""
        configurations {
          provided
          shared
          compileOnly { extendsFrom provided }
          provided.extendsFrom(configurations.shared)
          tool.extendsFrom implementation
          integrationTestImplementation.extendsFrom testImplementation
          implementation.extendsFrom testFixtures
        }
        configurations.runtimeOnly.extendsFrom(configurations.agent)
        """)[0];
    // Children of the standard configurations, such as tool, stay out, while their parents count:
    // provided through compileOnly, shared through provided, and agent through runtimeOnly.
    assertEquals(Set.of("api", "implementation", "compile", "compileOnly", "compileOnlyApi", "runtime",
            "runtimeOnly", "compileClasspath", "runtimeClasspath", "provided", "shared", "agent"),
        model.getCompileScopeConfigurations());
  }
}
