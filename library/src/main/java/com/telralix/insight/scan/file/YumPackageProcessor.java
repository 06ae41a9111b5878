/*
 * Reads a Yum package list file, drops lines the owning FileVisitor does not include, parses the
 * remaining lines into YumPackage entries and returns them joined by newlines. process drives the
 * flow: it reads the lines, filters them in place, then passes them to YumPackageFile.fromLines,
 * whose toString produces the result. The logger is taken from the visitor, so messages go out
 * under the visitor's logger.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.YumPackage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Processor for Yum package list files.
 */
public class YumPackageProcessor
{
  private final FileVisitor fileVisitor;

  private final Logger log;

  public YumPackageProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  /**
   * This method filters content from the provided YumPackageFile, and returns
   * the remaining packages as a newline separated string.
   */
  public String process(final TFile yumPackageFile) {
    log.debug("Processing Yum Package file: {}", yumPackageFile.getAbsolutePath());
    List<String> lines = FileUtils.readLines(yumPackageFile);
    // Lines are removed from this same list through its iterator, so the list from readLines must
    // support removal; the filtered list is then parsed.
    filterSensitiveContent(lines);
    return YumPackageFile.fromLines(lines).toString();
  }

  private void filterSensitiveContent(final List<String> lines) {
    Iterator<String> iterator = lines.iterator();

    while (iterator.hasNext()) {
      String line = iterator.next();
      if (!fileVisitor.includeResourceName(line)) {
        log.debug("Excluding Yum package '{}'.", line);
        iterator.remove();
      }
    }
  }

  public static class YumPackageFile {

    private final List<YumPackage> packages;

    private YumPackageFile(final List<String> lines) {
      packages = new ArrayList<>();
      filterPackages(lines);
    }

    public static YumPackageFile fromLines(final List<String> lines) {
      if (lines == null) {
        return null;
      }

      return new YumPackageFile(lines);
    }

    /**
     * Each line is trimmed before parsing, and any line for which YumPackage.fromLine returns null
     * is skipped without a message.
     */
    private void filterPackages(final List<String> lines) {
      for (String line : lines) {
        YumPackage yumPackage = YumPackage.fromLine(line.trim());
        if (yumPackage != null) {
          packages.add(yumPackage);
        }
      }
    }

    public List<YumPackage> getPackages() {
      return packages;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();

      Iterator<YumPackage> iterator = packages.listIterator();

      // A separator goes only between entries: packages A and B give "A\nB" with no trailing
      // newline, and an empty list gives "".
      while (iterator.hasNext()) {
        sb.append(iterator.next());

        if (iterator.hasNext()) {
          sb.append("\n");
        }
      }

      return sb.toString();
    }
  }
}
