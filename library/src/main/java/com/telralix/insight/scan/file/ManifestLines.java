package com.telralix.insight.scan.file;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Keeps the lines of a line-based manifest whose component name the scan includes.
 */
final class ManifestLines
{
  private ManifestLines() {
  }

  /**
   * Returns the non-blank, trimmed {@code lines} whose name (as {@code nameOfLine} reads it) {@code fileVisitor}
   * includes, newline separated; logs each excluded {@code kind}.
   */
  static String keepIncluded(
      final FileVisitor fileVisitor,
      final List<String> lines,
      final Function<String, String> nameOfLine,
      final String kind)
  {
    return lines.stream()
        .map(String::trim)
        .filter(line -> !line.isEmpty())
        .filter(line -> {
          String name = nameOfLine.apply(line);
          if (fileVisitor.includeResourceName(name)) {
            return true;
          }
          fileVisitor.log.debug("Excluding {} '{}'.", kind, name);
          return false;
        })
        .collect(Collectors.joining("\n"));
  }

  /**
   * The text of {@code line} up to its first whitespace.
   */
  static String firstToken(final String line) {
    return line.split("\\s+", 2)[0];
  }
}
