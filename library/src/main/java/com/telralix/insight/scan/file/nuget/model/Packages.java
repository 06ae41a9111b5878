package com.telralix.insight.scan.file.nuget.model;

import java.util.List;

/**
 * Represents the {@code <packages>} root element of a {@code packages.config} file.
 */
public class Packages
{
  private List<Package> packages;

  public List<Package> getPackages() {
    return packages;
  }
}
