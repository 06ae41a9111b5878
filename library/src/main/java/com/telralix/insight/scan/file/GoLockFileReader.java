/*
 * Parses the file as TOML and turns each table of its "projects" array into one "name version"
 * line, in array order, for callers of ManifestFileReader.
 */
package com.telralix.insight.scan.file;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;
import zz.org.tomlj.Toml;
import zz.org.tomlj.TomlArray;
import zz.org.tomlj.TomlTable;

/**
 * Reads a dep Gopkg.lock file into "name version" lines, one per project; a project locked to a revision
 * only gives its revision.
 */
class GoLockFileReader
    implements ManifestFileReader
{
  @Override
  public List<String> readLines(final TFile file) {
    try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      // A file with no "projects" array gives an empty list rather than an error.
      TomlArray projects = Toml.parse(reader).getArrayOrEmpty("projects");
      List<String> lines = new ArrayList<>();
      for (int i = 0; i < projects.size(); i++) {
        TomlTable project = projects.getTable(i);
        String version = project.getString("version");
        // For name "a/b" with version "v1.2.0" this gives "a/b v1.2.0"; with no version but
        // revision "abc" it gives "a/b abc"; with neither, string concatenation writes "a/b null".
        lines.add(project.getString("name") + " " + (version != null ? version : project.getString("revision")));
      }
      return lines;
    }
    catch (IOException e) {
      // The method declares no checked exception, so read and close failures are rethrown
      // unchecked.
      throw new UncheckedIOException(e);
    }
  }
}
