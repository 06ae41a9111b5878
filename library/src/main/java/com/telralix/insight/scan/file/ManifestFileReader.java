package com.telralix.insight.scan.file;

import java.util.List;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Package-private, so only code in this package can implement or call it.
 */
interface ManifestFileReader
{

  /**
   * Read manifest file lines.
   *
   * @param file
   *          as {@link TFile}
   * @return {@link List<String>} of lines
   */
  List<String> readLines(TFile file);
}
