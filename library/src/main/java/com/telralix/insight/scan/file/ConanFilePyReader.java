package com.telralix.insight.scan.file;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Reads conanfile.py as the lines of a conan text file: the strings of each {@code requires = ...} attribute and
 * {@code self.requires(...)} call under {@code [requires]}, those of {@code build_requires} / {@code tool_requires}
 * under {@code [build_requires]}.
 */
class ConanFilePyReader
    implements ManifestFileReader
{
  private static final Pattern REQUIREMENT =
      Pattern.compile("(?m)(?:^\\s*|self\\.)(requires|build_requires|tool_requires)\\s*[=(]");

  private static final Pattern QUOTED = Pattern.compile("[\"']([^\"'\\n]*)[\"']");

  @Override
  public List<String> readLines(final TFile file) {
    String text = String.join("\n", FileUtils.readLines(file));
    List<String> lines = new ArrayList<>();
    Matcher requirement = REQUIREMENT.matcher(text);
    while (requirement.find()) {
      lines.add("requires".equals(requirement.group(1)) ? "[requires]" : "[build_requires]");
      Matcher quoted = QUOTED.matcher(text.substring(requirement.end(), endOfValue(text, requirement.end() - 1)));
      while (quoted.find()) {
        lines.add(quoted.group(1));
      }
    }
    return lines;
  }

  /**
   * The end of the value that starts at {@code start} (the {@code =} or the call's {@code (}): the end of its line,
   * or the bracket that closes one opened there.
   */
  private static int endOfValue(final String text, final int start) {
    int depth = 0;
    for (int i = start; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '(' || c == '[') {
        depth++;
      }
      else if ((c == ')' || c == ']') && --depth <= 0) {
        return i;
      }
      else if (c == '\n' && depth == 0) {
        return i;
      }
    }
    return text.length();
  }
}
