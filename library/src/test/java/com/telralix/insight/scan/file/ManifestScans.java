package com.telralix.insight.scan.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.cyclonedx.BomParserFactory;
import zz.org.cyclonedx.model.Component;

/**
 * Scans test files through {@link FileVisitor}, with the sensitive resource-name pattern {@code secret.*}.
 */
final class ManifestScans
{
  private static final Logger log = LoggerFactory.getLogger(ManifestScans.class);

  private ManifestScans() {
  }

  /**
   * Creates missing parent folders so names like "v1/Package.resolved" can be written.
   */
  static Path write(final Path file, final String text) throws IOException {
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text, StandardCharsets.UTF_8);
  }

  /** Visits the files; returns the items that got content, none failing. */
  static List<ScanItem> scan(final Path... files) {
    // Uses default processor settings, so Bower scanning stays off.
    return scan(new Config(), files).getScanItems();
  }

  /** Visits the files with the given processor settings; returns the scan, none failing. */
  static Scan scan(final Config processorConfig, final Path... files) {
    // A new configuration and session per call keeps items from one scan out of the next.
    ScanConfiguration config = new ScanConfiguration();
    config.setSensitiveResourceNamePatterns(List.of("secret.*"));
    ScanSession session = new ScanSession(config);
    // A new processor per call, so changes to processorConfig made between scans take effect.
    FileVisitor visitor = new FileVisitor(session,
        new ManifestContentProcessor(processorConfig, new Anonymizer(), new Digester(), log), log);
    for (Path file : files) {
      visitor.visit(new TFile(file.toFile()));
    }
    // Any processing error fails the calling test outright.
    assertEquals(0, visitor.getStats().errorCount.get());
    return session.getScan();
  }

  /** The content of the one file, or null when it got none. */
  static String content(final Path file) {
    List<ScanItem> items = scan(file);
    // A refused or unrecognised file gives null rather than an empty string.
    return items.isEmpty() ? null : items.get(0).getContent();
  }

  /** The sorted {@code id@version} of the npm SBOM's components. */
  static List<String> npmPackages(final String xml) {
    return new NpmDependencies.NpmDependenciesCycloneDxBomDeserializer().deserialize(xml).dependencies.stream()
        .map(Object::toString).sorted().collect(Collectors.toList());
  }

  /** The purls of the SBOM's components, each followed by its nested components as {@code parent > child}. */
  static List<String> purls(final String xml) throws Exception {
    byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
    List<String> purls = new ArrayList<>();
    // The parser is chosen from the bytes themselves.
    addPurls(purls, BomParserFactory.createParser(bytes).parse(bytes).getComponents(), "");
    return purls;
  }

  /**
   * Components without nested ones may give null. The prefix builds up, so a grandchild reads "a >
   * b > c".
   */
  private static void addPurls(final List<String> purls, final List<Component> components, final String parent) {
    if (components != null) {
      for (Component component : components) {
        purls.add(parent + component.getPurl());
        addPurls(purls, component.getComponents(), parent + component.getPurl() + " > ");
      }
    }
  }
}
