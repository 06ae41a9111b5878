/*
 * Holds the Include value of a csproj Reference element and lazily splits it into a name and a
 * version, caching both after the first call to either getter.
 */
package com.telralix.insight.scan.file.nuget.model;

import zz.org.apache.commons.lang3.StringUtils;

/**
 * Represents a {@code <Reference />} element from a {@code csproj} file.
 *
 */
public class Reference
{
  private String include;

  private String name;

  private String version;

  public String getInclude() {
    return include;
  }

  public void setInclude(final String include) {
    this.include = include;
  }

  public String getName() {
    if (name == null) {
      deriveNameAndVersion();
    }

    return name;
  }

  public String getVersion() {
    if (version == null) {
      deriveNameAndVersion();
    }

    return version;
  }

  /**
   * Derives the name and version from the {@link #include} value.
   */
  private void deriveNameAndVersion() {
    // For example, "Foo, Version=1.2.3, Culture=neutral" gives name "Foo" and version "1.2.3".
    // Without a Version= part the version is "", and a blank include gives "" for both. Results
    // stay cached, so a later setInclude does not change them.
    if (StringUtils.isNotBlank(include)) {
      String[] parts = StringUtils.split(include, ",");

      if (parts != null && parts.length > 0) {
        name = parts[0];

        for (int i=1; i<parts.length; i++) {
          String part = StringUtils.trim(parts[i]);

          if (StringUtils.isNotBlank(part) && part.startsWith("Version=")) {
            version = StringUtils.removeStart(part, "Version=");
            return;
          }
        }
      }
    }
    name = name == null ? "" : name;
    version = "";
  }

}
