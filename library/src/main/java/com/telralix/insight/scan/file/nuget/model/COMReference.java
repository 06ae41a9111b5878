package com.telralix.insight.scan.file.nuget.model;

import zz.org.apache.commons.lang3.StringUtils;

/**
 * Represents a {@code <COMReference />} element from a {@code csproj} file.
 */
public class COMReference
{
  private String include;

  private String versionMajor;

  private String versionMinor;

  public String getInclude() {
    return include;
  }

  /**
   * @return {@code major.minor} of the referenced type library, or null when either part is missing.
   */
  public String getVersion() {
    if (StringUtils.isAnyBlank(versionMajor, versionMinor)) {
      return null;
    }
    return versionMajor.trim() + '.' + versionMinor.trim();
  }
}
