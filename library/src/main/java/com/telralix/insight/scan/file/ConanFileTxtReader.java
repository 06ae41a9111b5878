package com.telralix.insight.scan.file;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Reads conanfile.txt and conaninfo.txt: their trimmed lines, less blank and comment lines, a package id
 * ({@code :<sha1>}, as conaninfo.txt gives it after each reference) dropped from the line's end.
 */
class ConanFileTxtReader
    implements ManifestFileReader
{
  private static final Pattern PACKAGE_ID = Pattern.compile(":[0-9a-f]{40}$");

  @Override
  public List<String> readLines(final TFile file) {
    List<String> lines = new ArrayList<>();
    for (String line : FileUtils.readLines(file)) {
      String trimmed = line.trim();
      if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
        lines.add(PACKAGE_ID.matcher(trimmed).replaceFirst(""));
      }
    }
    return lines;
  }
}
