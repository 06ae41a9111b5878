package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ItemContentType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;

import zz.com.fasterxml.jackson.databind.JsonNode;
import zz.com.fasterxml.jackson.databind.ObjectMapper;
import zz.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import zz.com.github.packageurl.MalformedPackageURLException;
import zz.com.github.packageurl.PackageURLBuilder;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;
import zz.org.cyclonedx.exception.GeneratorException;
import zz.org.cyclonedx.model.Component;

/**
 * Processor for Podfile.lock: a CycloneDX SBOM of the pods it lists under {@code PODS} ({@code pkg:cocoapods} purls,
 * a subspec as the purl's subpath), less the sensitive ones.
 */
public class CocoaPodsProcessor
{
  /** A pod entry: {@code Name (version)}, the name possibly {@code Pod/Subspec}. */
  private static final Pattern POD = Pattern.compile("^(\\S+) \\((\\S+)\\)$");

  private final FileVisitor fileVisitor;

  private final Logger log;

  public CocoaPodsProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing Podfile lock file: {}", file.getAbsolutePath());
    try (InputStream inputStream = new TFileInputStream(file)) {
      List<Component> components = new ArrayList<>();
      for (JsonNode pod : new ObjectMapper(new YAMLFactory()).readTree(inputStream).path("PODS")) {
        // a pod with dependencies is a map from its entry to the list of those dependencies
        Matcher entry = POD.matcher(pod.isObject() ? pod.fieldNames().next() : pod.asText());
        if (!entry.matches()) {
          continue;
        }
        String name = entry.group(1);
        if (!fileVisitor.includeResourceName(name)) {
          log.debug("Excluding CocoaPods pod '{}'.", name);
          continue;
        }
        String[] podAndSubspec = name.split("/", 2);
        PackageURLBuilder purl = PackageURLBuilder.aPackageURL()
            .withType(ItemContentType.COCOA_PODS.format)
            .withName(podAndSubspec[0])
            .withVersion(entry.group(2));
        if (podAndSubspec.length == 2) {
          purl.withSubpath(podAndSubspec[1]);
        }
        Component component = SbomUtils.createLibraryComponent(name, entry.group(2));
        component.setPurl(purl.build().canonicalize());
        components.add(component);
      }
      return SbomUtils.createSbomXmlString(components);
    }
    catch (IOException | ParserConfigurationException | GeneratorException | MalformedPackageURLException e) {
      throw new RuntimeException(e);
    }
  }
}
