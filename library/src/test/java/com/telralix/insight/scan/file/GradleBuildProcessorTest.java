/*
 * Checks that a build.gradle file is turned into an ordered list of Maven purls through
 * ManifestScans: write puts the file under the temporary folder, content scans it and purls pulls
 * the purls out of the result.
 */
package com.telralix.insight.scan.file;

import static com.telralix.insight.scan.file.ManifestScans.content;
import static com.telralix.insight.scan.file.ManifestScans.purls;
import static com.telralix.insight.scan.file.ManifestScans.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GradleBuildProcessorTest
{
  @TempDir
  Path dir;

  @Test
  void buildGradleListsCompileScopeDependenciesWithResolvedVersions() throws Exception {
    Path build = write(dir.resolve("build.gradle"), """
        def guavaVersion = '32.1-jre'
        ext { slf4j = '2.0.9' }
        configurations { provided; compileOnly.extendsFrom provided; tool }
        dependencies {
          implementation "com.google.guava:guava:$guavaVersion"
          api group: 'org.slf4j', name: 'slf4j-api', version: "${slf4j}"
          provided 'org.projectlombok:lombok:1.18.30'
          runtimeOnly 'io.netty:netty-native:4.1:linux@so'
          implementation "org.example:unresolved:${missingVersion}"
          implementation 'org.example:unversioned'
          implementation 'secret.corp:internal:1.0'
          testImplementation 'org.junit.jupiter:junit-jupiter:5.10.0'
          tool 'org.example:tool:1.0'
        }
        """);
    // Versions come from a local def and from ext; provided counts because compileOnly extends it;
    // the runtimeOnly classifier and @so type become qualifiers. Unresolved, unversioned, secret,
    // test-only and custom tool configuration entries are all absent.
    assertEquals(List.of(
            "pkg:maven/com.google.guava/guava@32.1-jre",
            "pkg:maven/org.slf4j/slf4j-api@2.0.9",
            "pkg:maven/org.projectlombok/lombok@1.18.30",
            "pkg:maven/io.netty/netty-native@4.1?classifier=linux&type=so"),
        purls(content(build)));
  }
}
