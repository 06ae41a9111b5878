package com.telralix.insight.scan.file;

import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.codec.digest.DigestUtils;
import zz.org.apache.commons.lang3.StringUtils;

/**
 * Hands each visited file to the {@link ManifestContentProcessor} and adds the items that got content to the
 * session's scan.
 */
public class FileVisitor
{
  private static final String CONTAINER_PREFIX = "container:";

  public final Logger log;

  private final ScanSession scanSession;

  private final ManifestContentProcessor manifestContentProcessor;

  private final List<Pattern> sensitiveResourceNamePatterns;

  private final List<Pattern> fileExclusions;

  private final Stats stats = new Stats();

  private TFile currentFile;

  public static class Stats
  {
    public final AtomicLong files = new AtomicLong();

    public final AtomicLong errorCount = new AtomicLong();
  }

  public FileVisitor(final ScanSession scanSession, final ManifestContentProcessor manifestContentProcessor,
                     final Logger log)
  {
    this.scanSession = scanSession;
    this.manifestContentProcessor = manifestContentProcessor;
    this.log = log;
    ScanConfiguration configuration = scanSession.getConfiguration();
    this.sensitiveResourceNamePatterns = compile(configuration.getSensitiveResourceNamePatterns());
    this.fileExclusions = compile(configuration.getFileExclusions());
  }

  /**
   * Scans {@code file} unless the configuration's file exclusions leave it out: makes its scan item, lets the
   * manifest processor set the item's content and adds the item to the scan when it got some.
   */
  public void visit(final TFile file) {
    currentFile = file;
    try {
      if (!shouldScanFile()) {
        log.debug("Excluding file {}", file.getPath());
        return;
      }
      ScanItem item = new ScanItem();
      item.setPath(toPath(file));
      if (file.isFile()) {
        item.setSha1(sha1(file));
      }
      manifestContentProcessor.setScanItemContent(item, file, this);
      if (item.getContent() != null) {
        addScanItem(item);
        stats.files.incrementAndGet();
      }
    }
    catch (IOException | RuntimeException e) {
      log.warn("Could not scan file {}: {}", file.getPath(), e.getMessage());
      log.debug("Scan failure", e);
      stats.errorCount.incrementAndGet();
    }
    finally {
      currentFile = null;
    }
  }

  /**
   * Returns false when {@code name} matches one of the configuration's sensitive resource-name patterns.
   */
  public boolean includeResourceName(final String name) {
    return name == null || sensitiveResourceNamePatterns.stream().noneMatch(p -> p.matcher(name).matches());
  }

  /**
   * Returns whether the configuration's file exclusions let the file being visited be scanned.
   */
  public boolean shouldScanFile() {
    if (currentFile == null) {
      return true;
    }
    String path = toPath(currentFile);
    return fileExclusions.stream().noneMatch(p -> p.matcher(path).matches());
  }

  public ScanSession getScanSession() {
    return scanSession;
  }

  /**
   * Returns the image reference of a {@code container:} file, or {@code null} when it names none.
   */
  public String processContainerFile(final TFile file) {
    return StringUtils.trimToNull(StringUtils.removeStart(file.getPath(), CONTAINER_PREFIX));
  }

  public void addScanItem(final ScanItem item) {
    scanSession.getScan().getScanItems().add(item);
  }

  public Stats getStats() {
    return stats;
  }

  private static String sha1(final TFile file) throws IOException {
    try (InputStream inputStream = TFileUtils.openInputStream(file)) {
      return DigestUtils.sha1Hex(inputStream);
    }
  }

  private static String toPath(final TFile file) {
    return file.getPath().replace('\\', '/');
  }

  private static List<Pattern> compile(final List<String> patterns) {
    return patterns.stream().map(Pattern::compile).collect(Collectors.toList());
  }
}
