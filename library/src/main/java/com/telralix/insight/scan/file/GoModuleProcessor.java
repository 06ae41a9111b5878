package com.telralix.insight.scan.file;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Processor for Go dependency files: keeps the lines ("module version ...") that its reader gives.
 */
public class GoModuleProcessor
{
  private final FileVisitor fileVisitor;

  private final ManifestFileReader reader;

  public GoModuleProcessor(final FileVisitor fileVisitor, final ManifestFileReader reader) {
    this.fileVisitor = fileVisitor;
    this.reader = reader;
  }

  public String process(final TFile file) {
    fileVisitor.log.debug("Processing Go file: {}", file.getAbsolutePath());
    return ManifestLines.keepIncluded(fileVisitor, reader.readLines(file), ManifestLines::firstToken, "Go module");
  }
}
