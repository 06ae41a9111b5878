package com.telralix.insight.scan.file.nuget.model;

/**
 * Represents a {@code <PackageReference />} element from a {@code csproj} file.
 */
public class PackageReference
{
  private String include;

  private String version;

  private String includeAssets;

  private String excludeAssets;

  public String getInclude() {
    return include;
  }

  public String getVersion() {
    return version;
  }

  public String getIncludeAssets() {
    return includeAssets;
  }

  public String getExcludeAssets() {
    return excludeAssets;
  }
}
