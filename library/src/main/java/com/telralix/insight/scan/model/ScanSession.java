package com.telralix.insight.scan.model;

import java.util.Collections;
import java.util.Set;

/**
 * One scan run: its configuration and the scan it fills.
 */
public class ScanSession
{
  private final ScanConfiguration configuration;

  private final Scan scan = new Scan();

  public ScanSession(final ScanConfiguration configuration) {
    this.configuration = configuration;
  }

  public ScanConfiguration getConfiguration() {
    return configuration;
  }

  public Scan getScan() {
    return scan;
  }

  /**
   * The features that the session's licence grants. Nothing in this library grants one.
   */
  public Set<String> getLicensedFeatures() {
    return Collections.emptySet();
  }
}
