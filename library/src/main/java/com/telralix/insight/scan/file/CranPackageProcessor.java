package com.telralix.insight.scan.file;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Processor for lists of installed R (CRAN) packages, one package a line.
 */
public class CranPackageProcessor
{
  private final FileVisitor fileVisitor;

  public CranPackageProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile file) {
    fileVisitor.log.debug("Processing CRAN package file: {}", file.getAbsolutePath());
    return ManifestLines.keepIncluded(fileVisitor, FileUtils.readLines(file), ManifestLines::firstToken, "CRAN package");
  }
}
