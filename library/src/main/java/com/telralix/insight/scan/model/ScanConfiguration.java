package com.telralix.insight.scan.model;

import com.telralix.insight.scan.archive.TFileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a scan reads: extra archive extensions per driver, the resource names to keep out of the scan
 * (regular expressions) and the files not to scan (regular expressions over '/'-separated paths).
 */
public class ScanConfiguration
{
  private Map<TFileUtils.Driver, String> archiveDriverMappings = new HashMap<>();

  private List<String> sensitiveResourceNamePatterns = new ArrayList<>();

  private List<String> fileExclusions = new ArrayList<>();

  public Map<TFileUtils.Driver, String> getArchiveDriverMappings() {
    return archiveDriverMappings;
  }

  public void setArchiveDriverMappings(final Map<TFileUtils.Driver, String> archiveDriverMappings) {
    this.archiveDriverMappings = archiveDriverMappings;
  }

  public List<String> getSensitiveResourceNamePatterns() {
    return sensitiveResourceNamePatterns;
  }

  public void setSensitiveResourceNamePatterns(final List<String> sensitiveResourceNamePatterns) {
    this.sensitiveResourceNamePatterns = sensitiveResourceNamePatterns;
  }

  public List<String> getFileExclusions() {
    return fileExclusions;
  }

  public void setFileExclusions(final List<String> fileExclusions) {
    this.fileExclusions = fileExclusions;
  }
}
