package com.telralix.insight.scan.file;

/**
 * The content a manifest processor derived from a file, and the module it found there (or {@code null}).
 */
public class ManifestProcessResult
{
  public String content;

  public ModuleScanRequest moduleScanRequest;
}
