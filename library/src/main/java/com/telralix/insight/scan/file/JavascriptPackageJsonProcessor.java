package com.telralix.insight.scan.file;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.com.google.gson.Gson;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;

/**
 * Reads {@code package.json} files into a {@link JavascriptScannerResult}.
 */
public class JavascriptPackageJsonProcessor
{
  private static final Logger log = LoggerFactory.getLogger(JavascriptPackageJsonProcessor.class);

  private static final String PACKAGE_JSON = "package.json";

  private final Gson gson = new Gson();

  /**
   * @return the scan content of a package.json: its name, version and dependencies as JSON, the rest left out.
   */
  public String process(final TFile file) {
    log.debug("Processing package.json file: {}", file.getAbsolutePath());
    JavascriptScannerResult result = read(file);
    return result == null ? null : gson.toJson(result);
  }

  /**
   * @return the package.json in the folder of the given (lock) file, or null when there is none or it is not to be
   *         scanned.
   */
  public JavascriptScannerResult readPackageJsonGivenSibling(final TFile file, final boolean shouldScanFile) {
    if (!shouldScanFile) {
      return null;
    }
    TFile packageJson = new TFile(file.getParentFile(), PACKAGE_JSON);
    if (!packageJson.isFile()) {
      return null;
    }
    return read(packageJson);
  }

  private JavascriptScannerResult read(final TFile file) {
    try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      return gson.fromJson(reader, JavascriptScannerResult.class);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
