/*
 * Reads conda.txt and checks each non-blank, non-comment line for three or four
 * whitespace-separated columns; if all pass, the rows become SBOM components with purls carrying
 * build and channel qualifiers, otherwise the whole file falls back to line filtering by first
 * token, with the Boolean telling the caller which form it got.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ItemContentType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.com.github.packageurl.PackageURLBuilder;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.lang3.tuple.Pair;
import zz.org.cyclonedx.exception.GeneratorException;
import zz.org.cyclonedx.model.Component;

/**
 * Processor for conda.txt. When its lines are the table that {@code conda list} prints (name, version, build and an
 * optional channel, with {@code #} comment lines) it becomes a CycloneDX SBOM of {@code pkg:conda} purls (left of
 * the result true); any other content gives its kept lines.
 */
public class CondaProcessor
{
  private final FileVisitor fileVisitor;

  private final Logger log;

  public CondaProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public Pair<Boolean, String> process(final TFile file) {
    log.debug("Processing conda file: {}", file.getAbsolutePath());
    List<String> lines = FileUtils.readLines(file);
    List<String[]> rows = new ArrayList<>();
    for (String line : lines) {
      String trimmed = line.trim();
      // Blank and # lines are skipped here, not counted as bad rows.
      if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
        String[] row = trimmed.split("\\s+");
        // One bad row drops all rows parsed so far and filters the original lines instead; e.g.
        // "numpy==1.24" is a single column and switches the file to line mode.
        if (row.length < 3 || row.length > 4) {
          return Pair.of(false, ManifestLines.keepIncluded(fileVisitor, lines, ManifestLines::firstToken, "conda package"));
        }
        rows.add(row);
      }
    }
    // A file with only comments or blank lines also takes the line path, so true always means an
    // SBOM built from at least one row.
    if (rows.isEmpty()) {
      return Pair.of(false, ManifestLines.keepIncluded(fileVisitor, lines, ManifestLines::firstToken, "conda package"));
    }
    try {
      // True even when every row is later excluded and the SBOM has no components.
      return Pair.of(true, SbomUtils.createSbomXmlString(toComponents(rows)));
    }
    catch (ParserConfigurationException | GeneratorException | MalformedPackageURLException e) {
      throw new RuntimeException(e);
    }
  }

  private List<Component> toComponents(final List<String[]> rows) throws MalformedPackageURLException {
    List<Component> components = new ArrayList<>();
    for (String[] row : rows) {
      if (!fileVisitor.includeResourceName(row[0])) {
        log.debug("Excluding conda package '{}'.", row[0]);
        continue;
      }
      Component component = SbomUtils.createLibraryComponent(row[0], row[1]);
      PackageURLBuilder purl = PackageURLBuilder.aPackageURL()
          .withType(ItemContentType.CONDA_FILE.format)
          .withName(row[0])
          .withVersion(row[1])
          .withQualifier("build", row[2]);
      if (row.length == 4) {
        // The channel qualifier is added only when the fourth column exists.
        purl.withQualifier("channel", row[3]);
      }
      component.setPurl(purl.build().canonicalize());
      components.add(component);
    }
    return components;
  }
}
