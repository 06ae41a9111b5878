/*
 * Reads an npm manifest or lock file as UTF-8 JSON into NpmDependencies. For lock files whose
 * lockfileVersion is set and is not 1, it keeps only the dependencies that match a direct
 * dependency declared in the sibling package.json. Matching needs the same package id and then one
 * of two checks. If the dependency's specifiers set is empty, the locked version is checked
 * against the declared range, falling back to exact string equality. Otherwise the declared range
 * string must appear among its specifiers. NpmPackageLockProcessor reuses getDirectDependencies
 * and the matching helpers when it builds its dependency graph.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.com.github.gundy.semver4j.SemVer;
import zz.com.github.gundy.semver4j.model.Version;
import zz.com.google.gson.JsonParser;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;
import zz.org.apache.commons.io.IOUtils;
import zz.org.apache.commons.lang3.StringUtils;

interface NpmManifestFileReader {

  Logger log = LoggerFactory.getLogger(NpmManifestFileReader.class);

  /**
   * The stream is closed by try-with-resources, and an IOException is rethrown unchecked so the
   * default methods need no throws clause.
   */
  default String readContent(final TFile file) {
    try (InputStream inputStream = new TFileInputStream(file)) {
      return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  default NpmDependencies read(final TFile file, final FileVisitor fileVisitor) {
    String content = readContent(file);
    // Empty or whitespace-only content yields null, which NpmPackageLockProcessor.process treats
    // as nothing to report.
    if (StringUtils.isBlank(content)) {
      return null;
    }
    NpmDependencies npmDependencies = (new NpmDependencies.NpmDependenciesDeserializer())
        .deserialize(JsonParser.parseString(content));
    // A missing lockfileVersion or version 1 keeps the deserialized set as is; any other value,
    // such as 2 or 3, is filtered against package.json.
    if (npmDependencies.lockfileVersion != null && npmDependencies.lockfileVersion != 1) {
      NpmDependencies filteredNpmDependencies = createNpmDependenciesFilteredByPackageJson(file, fileVisitor,
          npmDependencies.dependencies);
      // Name and version from package.json take precedence; values from the lock file only fill in
      // what package.json did not supply.
      if (filteredNpmDependencies.name == null) {
        filteredNpmDependencies.name = npmDependencies.name;
      }
      if (filteredNpmDependencies.version == null) {
        filteredNpmDependencies.version = npmDependencies.version;
      }
      npmDependencies = filteredNpmDependencies;
    }
    return npmDependencies;
  }

  default NpmDependencies createNpmDependenciesFilteredByPackageJson(final TFile file,
      final FileVisitor visitor, final Set<NpmDependency> dependencies)
  {
    NpmDependencies npmDependencies = new NpmDependencies();
    // Copying into a new LinkedHashSet keeps the caller's set untouched by the removals below and
    // preserves its iteration order.
    npmDependencies.dependencies = new LinkedHashSet<NpmDependency>(dependencies);
    JavascriptScannerResult packageJson = (new JavascriptPackageJsonProcessor())
        .readPackageJsonGivenSibling(file, visitor.shouldScanFile());
    if (packageJson != null) {
      // Both name and version must be present; if either is missing neither is set, so read falls
      // back to the lock file's values.
      if (packageJson.getName() != null && packageJson.getVersion() != null) {
        npmDependencies.name = packageJson.getName().toString();
        npmDependencies.version = packageJson.getVersion().toString();
      }
      Map<String, String> directDependencies = getDirectDependencies(packageJson);
      // Without a dependencies map nothing is removed; with one, a dependency survives only if
      // some entry matches it, so an empty map removes every dependency.
      if (directDependencies != null) {
        npmDependencies.dependencies
            .removeIf(npmDependency -> directDependencies.entrySet().stream()
                .noneMatch(directDependency -> npmDependencyMatchesDirectDependency(npmDependency,
                    directDependency)));
      }
    }
    return npmDependencies;
  }

  /**
   * Returns null when there is no package.json result or its dependencies are not a Map; the cast
   * is unchecked, so values are taken to be strings.
   */
  static Map<String, String> getDirectDependencies(final JavascriptScannerResult packageJson) {
    if (packageJson != null && packageJson.getDependencies() != null
        && packageJson.getDependencies() instanceof Map)
    {
      return (Map<String, String>) packageJson.getDependencies();
    }
    return null;
  }

  static boolean npmDependencyMatchesDirectDependency(final NpmDependency npmDependency,
      final Map.Entry<String, String> directDependency)
  {
    // With no recorded specifiers, the entry's value is checked as a version range. Otherwise the
    // exact range text must be listed. For example, "lodash" with specifiers {"^4.17.0"} matches
    // the entry lodash -> "^4.17.0" but not lodash -> "4.x".
    if (npmDependency.specifiers.isEmpty()) {
      return matchesDependency(npmDependency,
          new NpmDependency(directDependency.getKey(), directDependency.getValue()));
    }
    else {
      return npmDependency.packageId.equals(directDependency.getKey())
          && npmDependency.specifiers.contains(directDependency.getValue());
    }
  }

  /**
   * Any blank id or version on either side, or differing ids, means no match.
   */
  static boolean matchesDependency(final NpmDependency dependency, final NpmDependency requiredDep) {
    if (StringUtils.isAnyBlank(dependency.packageId, dependency.version, requiredDep.packageId,
        requiredDep.version))
    {
      return false;
    }

    if (!dependency.packageId.equals(requiredDep.packageId)) {
      return false;
    }

    // If parsing returns null, or parsing or the range check throws, control falls through to
    // plain string equality below.
    try {
      Version version = Version.fromString(dependency.version);
      if (version != null && requiredDep.version != null) {
        return satisfies(version.toString(), requiredDep.version);
      }
    }
    catch (Exception e) {
      log.debug("Unable to check semantic version requirement {} for {}:{}", requiredDep.version,
          dependency.packageId, dependency.version, e);
    }
    // Fallback comparison, so "1.2.3" required as "1.2.3" matches, while "1.2.3" against "^1.0.0"
    // matches only through the range check above.
    return dependency.version.equals(requiredDep.version);
  }

  static String removeQuotes(final String input) {
    // Strips every single and double quote character anywhere in the string, not just at the ends.
    return input.replaceAll("['\"]", "");
  }

  static boolean satisfies(final String targetVersion, final String versionRequirement) {
    // "latest" in any letter case becomes the wildcard range "*", which any parseable version
    // satisfies.
    String range = "latest".equalsIgnoreCase(versionRequirement) ? "*" : versionRequirement;
    return SemVer.satisfies(targetVersion, range);
  }
}
