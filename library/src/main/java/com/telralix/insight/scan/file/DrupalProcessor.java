package com.telralix.insight.scan.file;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Processor for Drupal component CSV files, one component per line, its name in the first column.
 */
public class DrupalProcessor
{
  private final FileVisitor fileVisitor;

  public DrupalProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile file) {
    fileVisitor.log.debug("Processing Drupal components file: {}", file.getAbsolutePath());
    return ManifestLines.keepIncluded(fileVisitor, FileUtils.readLines(file),
        line -> line.split(",", 2)[0].replace("\"", "").trim(), "Drupal component");
  }
}
