package com.telralix.insight.scan.manifest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A package row of {@code yum list installed}: {@code name.arch  [epoch:]version-release  repository}.
 */
public final class YumPackage
{
  /**
   * Group 1 is greedy and arch holds no dots, so the name ends at the last dot:
   * "python3.10-libs.x86_64" gives "python3.10-libs" and "x86_64". Rows without exactly three
   * fields, such as wrapped ones, do not match.
   */
  private static final Pattern LINE_PATTERN = Pattern.compile("^(\\S+)\\.([^.\\s]+)\\s+(\\S+)\\s+(\\S+)$");

  private final String name;

  private final String arch;

  private final String version;

  private final String repository;

  private YumPackage(final String name, final String arch, final String version, final String repository) {
    this.name = name;
    this.arch = arch;
    this.version = version;
    this.repository = repository;
  }

  /**
   * @return the package of the line, or null when the line is not a package row (a header, a blank line).
   */
  public static YumPackage fromLine(final String line) {
    Matcher matcher = LINE_PATTERN.matcher(line);
    if (!matcher.matches()) {
      return null;
    }
    return new YumPackage(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4));
  }

  @Override
  public String toString() {
    // Fields are joined with single spaces, not with the original column layout.
    return name + '.' + arch + ' ' + version + ' ' + repository;
  }
}
