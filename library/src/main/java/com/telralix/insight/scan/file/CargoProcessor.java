/*
 * Parses Cargo.lock as TOML, turns each entry of its package array whose name the file visitor
 * includes into a library component with a package URL, and returns the components as CycloneDX
 * SBOM XML; any checked failure on the way becomes a RuntimeException.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ItemContentType;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.com.github.packageurl.PackageURLBuilder;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;
import zz.org.cyclonedx.exception.GeneratorException;
import zz.org.cyclonedx.model.Component;
import zz.org.tomlj.Toml;
import zz.org.tomlj.TomlArray;
import zz.org.tomlj.TomlTable;

/**
 * Processor for Cargo.lock: a CycloneDX SBOM of its packages ({@code pkg:cargo} purls), less the sensitive ones.
 */
public class CargoProcessor
{
  private final FileVisitor fileVisitor;

  private final Logger log;

  public CargoProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing Cargo lock file: {}", file.getAbsolutePath());
    try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      // A file with no package array gives an empty array, so the result is an SBOM with no
      // components rather than an error.
      TomlArray packages = Toml.parse(reader).getArrayOrEmpty("package");
      List<Component> components = new ArrayList<>();
      for (int i = 0; i < packages.size(); i++) {
        // Each array element is read as a table with name and version keys.
        TomlTable cargoPackage = packages.getTable(i);
        String name = cargoPackage.getString("name");
        // Filtering comes before any component is built, so an excluded package leaves no trace in
        // the SBOM.
        if (!fileVisitor.includeResourceName(name)) {
          log.debug("Excluding Cargo package '{}'.", name);
          continue;
        }
        Component component = SbomUtils.createLibraryComponent(name, cargoPackage.getString("version"));
        component.setPurl(PackageURLBuilder.aPackageURL()
            .withType(ItemContentType.CARGO.format)
            .withName(name)
            .withVersion(component.getVersion())
            .build()
            .canonicalize());
        components.add(component);
      }
      // Components keep the order of the lock file's package array.
      return SbomUtils.createSbomXmlString(components);
    }
    catch (IOException | ParserConfigurationException | GeneratorException | MalformedPackageURLException e) {
      // Read, XML, SBOM generation and malformed purl failures all surface alike as an unchecked
      // exception.
      throw new RuntimeException(e);
    }
  }
}
