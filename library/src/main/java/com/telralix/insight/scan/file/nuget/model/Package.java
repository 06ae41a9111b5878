package com.telralix.insight.scan.file.nuget.model;

/**
 * Represents a {@code <package id="..." version="..." />} element from a {@code packages.config} file.
 */
public class Package
{
  private String id;

  private String version;

  public String getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }
}
