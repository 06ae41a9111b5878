package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a scan found: its items, the modules with their dependency graphs, and whether it holds content
 * that a third-party tool produced.
 */
public class Scan
{
  private final List<ScanItem> scanItems = new ArrayList<>();

  private final List<ScanModule> modules = new ArrayList<>();

  private boolean hasThirdPartyScanContent;

  public List<ScanItem> getScanItems() {
    return scanItems;
  }

  public List<ScanModule> getModules() {
    return modules;
  }

  public boolean isHasThirdPartyScanContent() {
    return hasThirdPartyScanContent;
  }

  public void setHasThirdPartyScanContent(final boolean hasThirdPartyScanContent) {
    this.hasThirdPartyScanContent = hasThirdPartyScanContent;
  }
}
