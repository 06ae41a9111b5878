/*
 * Reads a pnpm lock file as YAML and turns its "packages" section into a graph of NpmDependency
 * objects keyed by "/name/version". process parses each package entry once, recording the node and
 * the keys of its direct children. A second pass then links each child to its parent, skipping
 * child keys that have no package entry. The roots are the packages named in the top-level
 * "dependencies" section or, when that section is absent, every package. The resulting set is
 * passed to createNpmDependenciesFilteredByPackageJson along with the file and the visitor.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.com.fasterxml.jackson.databind.JsonNode;
import zz.com.fasterxml.jackson.databind.ObjectMapper;
import zz.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.lang3.StringUtils;

public class PnpmLockFileReader implements NpmManifestFileReader
{
  private static final Logger log = LoggerFactory.getLogger(PnpmLockFileReader.class);

  @Override
  public NpmDependencies read(TFile file, FileVisitor fileVisitor) {
    // The set keeps insertion order, so roots follow the order of the lock file's dependencies
    // section, and the same NpmDependency object is never added twice.
    Set<NpmDependency> dependencies = new LinkedHashSet<>();

    try
    {
      JsonNode jsonNode = new ObjectMapper(new YAMLFactory()).readTree(file);

      // Both maps share the same "/name/version" keys: process fills them together, so each
      // package key also has a child list, which may be empty.
      Map<String, NpmDependency> npmDependencyByNameVersion = new HashMap<>();
      Map<String, List<String>> directByNameVersion = new HashMap<>();

      Iterator<Entry<String, JsonNode>> packageIterator = jsonNode.path("packages").fields();
      while (packageIterator.hasNext()) {
        process(npmDependencyByNameVersion, directByNameVersion, packageIterator.next());
      }

      for (Entry<String, NpmDependency> entry : npmDependencyByNameVersion.entrySet()) {
        // This lookup is never null, because process creates a child list for every key it puts
        // into npmDependencyByNameVersion. Linking waits until all packages are read, so a child
        // listed before its own entry is still found.
        for (String childNameVersion : directByNameVersion.get(entry.getKey())) {
          NpmDependency child = npmDependencyByNameVersion.get(childNameVersion);
          if (child == null) {
            log.debug("no dependency details found for specifier {} in manifest {}", childNameVersion, file);
          }
          else {
            entry.getValue().dependencies.add(child);
          }
        }
      }

      // without a top-level dependencies section every package is taken
      JsonNode dependenciesNode = jsonNode.path("dependencies");
      if (dependenciesNode.isMissingNode()) {
        dependencies.addAll(npmDependencyByNameVersion.values());
      }
      else {
        Iterator<Map.Entry<String, JsonNode>> dependencyIterator = dependenciesNode.fields();
        while (dependencyIterator.hasNext()) {
          String[] nameVersion = this.getNameVersion(dependencyIterator.next());
          if (nameVersion == null) {
            continue;
          }

          String key = getFieldName(nameVersion);
          // A root named in dependencies but missing from packages is only logged.
          NpmDependency npmDependency = npmDependencyByNameVersion.get(key);
          if (npmDependency == null) {
            log.debug("no dependency details found for specifier {} in manifest {}", key, file);
          } else {
            dependencies.add(npmDependency);
          }
        }
      }
    }
    catch (IOException e) {
      // Parse failures are rethrown unchecked, so read declares no checked exception.
      throw new UncheckedIOException(e.getMessage(), e);
    }

    return createNpmDependenciesFilteredByPackageJson(file, fileVisitor, dependencies);
  }

  private void process(final Map<String, NpmDependency> npmDependencyByNameVersion, final Map<String, List<String>> directByNameVersion, final Entry<String, JsonNode> packageEntry) {
    String[] nameVersion = this.getNameVersion(packageEntry.getKey());
    if (nameVersion == null) {
      return;
    }
    String key = getFieldName(nameVersion);
    // Keys are built after the "_" suffix is cut. So "/foo/1.0.0_a" and "/foo/1.0.0_b" share the
    // key "/foo/1.0.0": the first NpmDependency is kept, and both entries append their children to
    // the same list.
    npmDependencyByNameVersion.computeIfAbsent(key, k -> new NpmDependency(nameVersion[0], nameVersion[1]));
    List<String> directs = directByNameVersion.computeIfAbsent(key, k -> new ArrayList<>());

    // A package with no dependencies mapping yields no fields, which leaves its child list empty.
    Iterator<Entry<String, JsonNode>> dependencyIterator = packageEntry.getValue().path("dependencies").fields();
    while (dependencyIterator.hasNext()) {
      Entry<String, JsonNode> dependencyEntry = dependencyIterator.next();

      String[] dependencyNameVersion = this.getNameVersion(dependencyEntry);
      if (dependencyNameVersion == null) {
        continue;
      }

      // The dependency value is a version such as "4.17.21", so the child key becomes
      // "/lodash/4.17.21", the same key its own package entry produced.
      directs.add(getFieldName(dependencyNameVersion));
    }
  }

  private String[] getNameVersion(final Entry<String, JsonNode> fieldNameAndValue) {
    String packageId = NpmManifestFileReader.removeQuotes(fieldNameAndValue.getKey()).trim();
    // A value that YAML did not deliver as a string, such as a nested mapping, cannot be a version
    // and is skipped.
    if (!fieldNameAndValue.getValue().isTextual()) {
      log.debug("Unable to determine version for dependency {}.", fieldNameAndValue);
      return null;
    }
    String version = getVersion(fieldNameAndValue.getValue().asText().trim());

    if (StringUtils.isAnyBlank(packageId, version)) {
      log.debug("Unable to determine packageId and/or version for dependency {}.", fieldNameAndValue);
      return null;
    }

    return new String[] { packageId, version };
  }

  private String[] getNameVersion(final String fieldName) {
    int packageIdStartIndex = fieldName.startsWith("/") ? 1 : 0;
    int packageIdEndIndex = fieldName.lastIndexOf('/');

    // Since the separator always follows the package-id, a lack of occurrence also implies invalid.
    // It also cannot be at the end.
    if (packageIdEndIndex == -1 || packageIdEndIndex == fieldName.length() - 1 || packageIdStartIndex >= packageIdEndIndex) {
      log.debug("Unable to determine packageId for package {}.", fieldName);
      return null;
    }

    String packageId = fieldName.substring(packageIdStartIndex, packageIdEndIndex);
    String version = getVersion(fieldName.substring(packageIdEndIndex + 1));

    if (StringUtils.isAnyBlank(packageId, version)) {
      log.debug("Unable to determine packageId and/or version for package {}.", fieldName);
      return null;
    }

    return new String[] { packageId, version };
  }

  // keeps only the part before the first '_'
  private String getVersion(final String input) {
    // "1.0.0_react@18" splits into ["1.0.0", "react@18"]. A leading "_" gives an empty first part,
    // so the version is blank and the callers reject it.
    String[] version = input.split("_");
    // String.split drops trailing empty strings, so an input made only of underscores gives an
    // empty array and the input is returned unchanged.
    if (version.length > 0) {
      return version[0];
    }
    return input;
  }

  /**
   * Builds the same "/name/version" shape as the package keys, so both top-level and nested
   * specifiers can be looked up in npmDependencyByNameVersion.
   */
  private String getFieldName(final String[] nameVersion) {
    return '/' + nameVersion[0] + '/' + nameVersion[1];
  }

}
