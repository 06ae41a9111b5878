package com.telralix.insight.scan.model;

import java.util.Map;
import java.util.Set;

/**
 * A module found by a scan: its package URL, format, base directory, manifest and dependency graph
 * (dependencies by id).
 */
public class ScanModule
{
  private final String purl;

  private final String format;

  private final String basedir;

  private final String manifest;

  private final Map<String, Dependency> dependencies;

  public ScanModule(final String purl, final String format, final String basedir, final String manifest,
                    final Map<String, Dependency> dependencies)
  {
    this.purl = purl;
    this.format = format;
    this.basedir = basedir;
    this.manifest = manifest;
    this.dependencies = dependencies;
  }

  public String getPurl() {
    return purl;
  }

  public String getFormat() {
    return format;
  }

  public String getBasedir() {
    return basedir;
  }

  public String getManifest() {
    return manifest;
  }

  public Map<String, Dependency> getDependencies() {
    return dependencies;
  }

  /**
   * A node of the dependency graph: whether the module depends on it directly, and the ids of its children.
   */
  public static class Dependency
  {
    private boolean direct;

    private final Set<String> childIds;

    public Dependency(final boolean direct, final Set<String> childIds) {
      this.direct = direct;
      this.childIds = childIds;
    }

    public boolean isDirect() {
      return direct;
    }

    public void setDirect(final boolean direct) {
      this.direct = direct;
    }

    public Set<String> getChildIds() {
      return childIds;
    }
  }
}
