/*
 * Holds the package, assembly and COM references of one item group; each getter returns its list
 * as stored, which stays null if nothing ever sets that field.
 */
package com.telralix.insight.scan.file.nuget.model;

import java.util.List;

/**
 * Represents an {@code <ItemGroup>} element from a {@code csproj} file.
 */
public class ItemGroup
{
  private List<PackageReference> packageReferences;

  private List<Reference> references;

  private List<COMReference> comReferences;

  public List<PackageReference> getPackageReferences() {
    return packageReferences;
  }

  public List<Reference> getReferences() {
    return references;
  }

  public List<COMReference> getComReferences() {
    return comReferences;
  }
}
