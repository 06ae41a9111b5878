/*
 * Parses a clair-scanner JSON report with Gson and drops each vulnerability whose feature name
 * matches one of the visitor's sensitive resource-name patterns. It then serializes the remaining
 * report back to JSON, which becomes the scan item's content.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.ClairScannerResult;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

import zz.com.google.gson.Gson;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;

/**
 * Processor for clair-scanner reports: writes back the image and its vulnerabilities, less those of sensitive
 * features.
 */
public class ClairScannerResultProcessor
{
  private final Gson gson = new Gson();

  private final FileVisitor fileVisitor;

  private final Logger log;

  public ClairScannerResultProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing clair-scanner file: {}", file.getAbsolutePath());
    try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      ClairScannerResult result = gson.fromJson(reader, ClairScannerResult.class);
      // Gson returns null for an empty file; returning null content makes FileVisitor.visit add no
      // item.
      if (result == null) {
        return null;
      }
      if (result.getVulnerabilities() != null) {
        result.getVulnerabilities().removeIf(vulnerability -> {
          // includeResourceName returns true for a null name, so vulnerabilities without a feature
          // name are kept.
          if (fileVisitor.includeResourceName(vulnerability.getFeatureName())) {
            return false;
          }
          log.debug("Excluding Clair feature '{}'.", vulnerability.getFeatureName());
          return true;
        });
      }
      return gson.toJson(result);
    }
    catch (IOException e) {
      // FileVisitor.visit catches this RuntimeException, logs it and counts it in errorCount.
      throw new RuntimeException(e);
    }
  }
}
