/*
 * Reads a classic yarn.lock in one pass as a small state machine. An unindented line opens a
 * block, a line indented less than four spaces is a field of it, and a deeper line is an entry of
 * its dependencies section. Each block is flushed by addBlock into the maps and set the caller
 * passes in: one NpmDependency per block, plus a mapping from every name@specifier in its header
 * to that dependency and to the block's list of dependency specifiers. The lines come from the
 * constructor and are read only by parseDependencyData.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.org.apache.commons.lang3.StringUtils;

/**
 * Yarn Version 1 ('classic') Reader is responsible for handling {@code yarn.lock} files marked
 * {@code # yarn lockfile v1}: blocks headed by their {@code name@specifier} entries, with an indented
 * {@code version "x"} field and an indented {@code dependencies:} section.
 */
class YarnLockFileReaderV1
    extends AbstractYarnLockFileReader
{
  private static final Logger log = LoggerFactory.getLogger(YarnLockFileReaderV1.class);

  private static final String VERSION_FIELD = "version ";

  private static final String DEPENDENCIES_FIELD = "dependencies:";

  private final List<String> lines;

  YarnLockFileReaderV1(final List<String> lines) {
    this.lines = lines;
  }

  @Override
  void parseDependencyData(Map<String, NpmDependency> npmDependencyByNameSpecifier,
                           Map<String, List<String>> directByNameSpecifier,
                           Set<NpmDependency> dependencies)
  {
    // State of the block being read; it is flushed when the next header appears and once more
    // after the loop.
    String header = null;
    String version = null;
    List<String> directs = new ArrayList<>();
    boolean inDependencies = false;

    for (String line : lines) {
      String trimmed = line.trim();
      if (trimmed.isEmpty() || trimmed.startsWith("#")) {
        continue;
      }
      // For a header such as '"@babel/core@^7.0.0", "@babel/core@^7.1.0":' only the trailing colon
      // is removed here.
      if (!Character.isWhitespace(line.charAt(0))) {
        // A new block: its header lists the 'name@specifier' entries that resolve to it.
        addBlock(header, version, directs, npmDependencyByNameSpecifier, directByNameSpecifier, dependencies);
        header = StringUtils.removeEnd(trimmed, ":");
        version = null;
        directs = new ArrayList<>();
        inDependencies = false;
      }
      else if (!line.startsWith("    ")) {
        // A field of the block.
        inDependencies = DEPENDENCIES_FIELD.equals(trimmed);
        // Any other field, such as "resolved", resets inDependencies, so only lines under
        // "dependencies:" are read as entries.
        if (trimmed.startsWith(VERSION_FIELD)) {
          // 'version "7.1.2"' gives 7.1.2.
          version = NpmManifestFileReader.removeQuotes(trimmed.substring(VERSION_FIELD.length())).trim();
        }
      }
      else if (inDependencies) {
        // An entry of the dependencies section: 'name "specifier"'.
        String[] nameSpecifier = trimmed.split("\\s+", 2);
        // An entry with no second token has no specifier to link to, so it is skipped.
        if (nameSpecifier.length < 2) {
          log.debug("Unable to determine the dependency specifier for {}.", trimmed);
          continue;
        }
        // '"@babel/types" "^7.0.0"' becomes "@babel/types@^7.0.0", the same name@specifier form
        // that block headers use, so the caller can look it up.
        directs.add(NpmManifestFileReader.removeQuotes(nameSpecifier[0]) + "@"
            + NpmManifestFileReader.removeQuotes(nameSpecifier[1]).trim());
      }
    }
    // Flushes the last block, which has no following header to trigger it.
    addBlock(header, version, directs, npmDependencyByNameSpecifier, directByNameSpecifier, dependencies);
  }

  private void addBlock(final String header,
                        final String version,
                        final List<String> directs,
                        final Map<String, NpmDependency> npmDependencyByNameSpecifier,
                        final Map<String, List<String>> directByNameSpecifier,
                        final Set<NpmDependency> dependencies)
  {
    // Null only on the first flush, before any header has been seen.
    if (header == null) {
      return;
    }
    // Every comma-separated entry of the header resolves to this one block.
    String[] nameSpecifiers = header.split(",");

    // The packageId is the part of the first entry before its first '@' after the first character.
    String first = NpmManifestFileReader.removeQuotes(nameSpecifiers[0]).trim();
    // Searching from index 1 skips a scope's leading '@', so "@babel/core@^7.0.0" splits at its
    // second '@' into packageId "@babel/core".
    int packageIdVersionSeparatorIndex = first.indexOf('@', 1);
    // Without a version the whole block is dropped and none of its specifiers get map entries.
    if (packageIdVersionSeparatorIndex == -1 || StringUtils.isBlank(version)) {
      log.debug("Unable to determine the packageId and/or exact version for {}.", header);
      return;
    }

    NpmDependency npmDependency = new NpmDependency(first.substring(0, packageIdVersionSeparatorIndex), version);
    dependencies.add(npmDependency);

    for (String nameSpecifier : nameSpecifiers) {
      String processedNameSpecifier = NpmManifestFileReader.removeQuotes(nameSpecifier).trim();
      int separatorIndex = processedNameSpecifier.indexOf('@', 1);
      // Skips entries with no '@' after the first character, and entries ending in '@', which have
      // an empty specifier.
      if (separatorIndex == -1 || separatorIndex == processedNameSpecifier.length() - 1) {
        log.debug("Unable to process the package name and specifier {}.", nameSpecifier);
        continue;
      }
      npmDependencyByNameSpecifier.put(processedNameSpecifier, npmDependency);
      // Every entry of the block shares the same directs list object.
      directByNameSpecifier.put(processedNameSpecifier, directs);
      // Keeps the part after the separator, such as "^7.0.0", as one of the specifiers this
      // dependency satisfies.
      npmDependency.specifiers.add(processedNameSpecifier.substring(separatorIndex + 1));
    }
  }
}
