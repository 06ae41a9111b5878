package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanModule;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.de.schlichtherle.truezip.file.TArchiveDetector;
import zz.de.schlichtherle.truezip.file.TFile;

public class FileScanner
{
  private static final Logger log = LoggerFactory.getLogger(FileScanner.class);

  private final Digester digester;

  private final Anonymizer anonymizer;

  public FileScanner(final Digester digester, final Anonymizer anonymizer) {
    this.digester = digester;
    this.anonymizer = anonymizer;
  }

  /**
   * Returns the extensions of the archives that a scan with {@code configuration} reads, the configuration's
   * driver mappings included.
   */
  public Set<String> getSupportedArchiveTypes(final ScanConfiguration configuration) {
    TArchiveDetector detector = TFileUtils.getArchiveDetector(configuration.getArchiveDriverMappings(), null);
    return new TreeSet<>(Arrays.asList(detector.toString().split("\\|")));
  }

  /**
   * Records the module of {@code request}, with its dependency graph, in the scan of the request's session.
   */
  public void scan(final ModuleScanRequest request) {
    log.debug("Recording module {} of {}", request.getPurl(), request.getFile());
    ScanModule module = new ScanModule(request.getPurl(), request.getFormat(), toPath(request.getBasedir()),
        toPath(request.getFile()), request.getDependencies());
    request.getSession().getScan().getModules().add(module);
  }

  private static String toPath(final TFile file) {
    return file == null ? null : file.getPath().replace('\\', '/');
  }
}
