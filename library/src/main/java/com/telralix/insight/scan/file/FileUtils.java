package com.telralix.insight.scan.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;
import zz.org.apache.commons.io.IOUtils;

public class FileUtils
{
  private FileUtils() {
  }

  /**
   * Returns the lines of {@code file} (UTF-8) in a list that the caller may change.
   */
  public static List<String> readLines(final TFile file) {
    try (InputStream inputStream = new TFileInputStream(file)) {
      return new ArrayList<>(IOUtils.readLines(inputStream, StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
