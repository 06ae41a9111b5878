package com.telralix.insight.scan.manifest;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An npm package at one version, with the packages it depends on. Two dependencies are equal when their package id
 * and version are.
 */
public final class NpmDependency
{
  public final String packageId;

  public final String version;

  /**
   * The resolved packages this one depends on.
   */
  public final Set<NpmDependency> dependencies = new LinkedHashSet<>();

  /**
   * The version requirements by package id (package-lock.json version 1 "requires").
   */
  public final Map<String, String> requires = new LinkedHashMap<>();

  /**
   * The version specifiers that resolve to this package (yarn.lock).
   */
  public final Set<String> specifiers = new LinkedHashSet<>();

  public NpmDependency(final String packageId, final String version) {
    this.packageId = packageId;
    this.version = version;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof NpmDependency)) {
      return false;
    }
    NpmDependency that = (NpmDependency) o;
    return Objects.equals(packageId, that.packageId) && Objects.equals(version, that.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(packageId, version);
  }

  @Override
  public String toString() {
    return packageId + '@' + version;
  }
}
