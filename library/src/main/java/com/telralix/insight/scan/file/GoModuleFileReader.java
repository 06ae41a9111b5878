package com.telralix.insight.scan.file;

import java.util.List;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Reads go.sum and go.list files, whose lines already start with module and version.
 */
class GoModuleFileReader
    implements ManifestFileReader
{
  @Override
  public List<String> readLines(final TFile file) {
    return FileUtils.readLines(file);
  }
}
