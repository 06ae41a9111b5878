package com.telralix.insight.scan.file;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Processor for Alpine package lists (e.g. the output of {@code apk info -v}), one package a line.
 */
public class AlpineProcessor
{
  private final FileVisitor fileVisitor;

  public AlpineProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile file) {
    fileVisitor.log.debug("Processing Alpine package file: {}", file.getAbsolutePath());
    return ManifestLines.keepIncluded(fileVisitor, FileUtils.readLines(file), ManifestLines::firstToken, "Alpine package");
  }
}
