package com.telralix.insight.scan.file;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Processor for Debian package lists, one package per line, its name first.
 */
public class DebianProcessor
{
  private final FileVisitor fileVisitor;

  public DebianProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile file) {
    fileVisitor.log.debug("Processing Debian package file: {}", file.getAbsolutePath());
    return ManifestLines.keepIncluded(
        fileVisitor, FileUtils.readLines(file), ManifestLines::firstToken, "Debian package");
  }
}
