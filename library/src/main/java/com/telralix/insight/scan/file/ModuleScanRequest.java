package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ScanModule;
import com.telralix.insight.scan.model.ScanSession;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * A module that a manifest declares, with its dependency graph, for {@link FileScanner#scan(ModuleScanRequest)}.
 */
public class ModuleScanRequest
{
  private final ScanSession session;

  private final Map<String, ScanModule.Dependency> dependencies = new LinkedHashMap<>();

  private TFile basedir;

  private String purl;

  private String format;

  private TFile file;

  public ModuleScanRequest(final ScanSession session) {
    this.session = session;
  }

  public void setBasedir(final TFile basedir) {
    this.basedir = basedir;
  }

  public void setModule(final String purl, final String format, final TFile file) {
    this.purl = purl;
    this.format = format;
    this.file = file;
  }

  /**
   * Adds a dependency of the module; a dependency reached more than once is direct if any path says so,
   * and keeps the children of every path.
   */
  public void addDependency(final String id, final boolean direct, final List<String> childIds) {
    ScanModule.Dependency dependency =
        dependencies.computeIfAbsent(id, key -> new ScanModule.Dependency(direct, new LinkedHashSet<>()));
    dependency.setDirect(dependency.isDirect() || direct);
    dependency.getChildIds().addAll(childIds);
  }

  public ScanSession getSession() {
    return session;
  }

  public Map<String, ScanModule.Dependency> getDependencies() {
    return dependencies;
  }

  public TFile getBasedir() {
    return basedir;
  }

  public String getPurl() {
    return purl;
  }

  public String getFormat() {
    return format;
  }

  public TFile getFile() {
    return file;
  }
}
