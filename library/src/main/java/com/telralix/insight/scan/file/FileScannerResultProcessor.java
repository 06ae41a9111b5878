package com.telralix.insight.scan.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;
import zz.org.apache.commons.io.IOUtils;

/**
 * Reads the result of another scanner (an SBOM, a terraform plan, an IaC file) as it is.
 */
public class FileScannerResultProcessor
{
  private final Logger log;

  public FileScannerResultProcessor(final Logger log) {
    this.log = log;
  }

  public String process(final TFile file) {
    log.debug("Reading scanner result file: {}", file.getPath());
    try (InputStream inputStream = new TFileInputStream(file)) {
      return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
