package com.telralix.insight.scan.manifest;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A package of a poetry.lock file, with the distribution file it stands for (qualifier and extension) and, for a
 * locked package, the packages it depends on.
 */
public class PoetryPackage
{
  private final String name;

  private final String version;

  private String qualifier;

  private String extension;

  private final Set<String> parentsPurl = new LinkedHashSet<>();

  private final Set<PoetryPackage> poetryPackages = new LinkedHashSet<>();

  public PoetryPackage(final String name, final String version) {
    this(name, version, null, null);
  }

  public PoetryPackage(final String name, final String version, final String qualifier, final String extension) {
    this.name = name;
    this.version = version;
    this.qualifier = qualifier;
    this.extension = extension;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getQualifier() {
    return qualifier;
  }

  public void setQualifier(final String qualifier) {
    this.qualifier = qualifier;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(final String extension) {
    this.extension = extension;
  }

  /**
   * The purls of the locked packages that depend on this one.
   */
  public Set<String> getParentsPurl() {
    return parentsPurl;
  }

  /**
   * The packages this one depends on.
   */
  public Set<PoetryPackage> getPoetryPackages() {
    return poetryPackages;
  }
}
