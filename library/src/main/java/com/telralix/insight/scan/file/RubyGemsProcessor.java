/*
 * Matches each Gemfile.lock line against SPEC_PATTERN and skips gem names that FileVisitor
 * excludes. Every matched gem becomes a library component with a package URL, and the list is
 * written as CycloneDX XML through SbomUtils. Any line that fits the pattern counts, whatever
 * section of the file it is in.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ItemContentType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.com.github.packageurl.PackageURLBuilder;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.cyclonedx.exception.GeneratorException;
import zz.org.cyclonedx.model.Component;

/**
 * Processor for Gemfile.lock files: the gems of its {@code specs:} sections become an SBOM.
 */
public class RubyGemsProcessor
{
  /**
   * A gem of a {@code specs:} section, "    name (version)"; its own dependencies are indented further.
   */
  private static final Pattern SPEC_PATTERN = Pattern.compile("^ {4}(\\S+) \\(([^)]+)\\)$");

  private final FileVisitor fileVisitor;

  private final Logger log;

  public RubyGemsProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing Gemfile.lock file: {}", file.getAbsolutePath());
    try {
      List<Component> components = new ArrayList<>();
      for (String line : FileUtils.readLines(file)) {
        // "    rails (7.0.4)" gives name "rails" and version "7.0.4"; a nested "      actionpack
        // (= 7.0.4)" has six leading spaces, so it fails to match and is ignored.
        Matcher matcher = SPEC_PATTERN.matcher(line);
        if (!matcher.matches()) {
          continue;
        }
        if (!fileVisitor.includeResourceName(matcher.group(1))) {
          log.debug("Excluding Ruby gem '{}'.", matcher.group(1));
          continue;
        }
        Component component = SbomUtils.createLibraryComponent(matcher.group(1), matcher.group(2));
        // The URL type comes from ItemContentType.RUBY_GEMS and has no namespace; name and version
        // are taken from the component just built.
        component.setPurl(PackageURLBuilder.aPackageURL()
            .withType(ItemContentType.RUBY_GEMS.format)
            .withName(component.getName())
            .withVersion(component.getVersion())
            .build()
            .canonicalize());
        components.add(component);
      }
      return SbomUtils.createSbomXmlString(components);
    }
    catch (ParserConfigurationException | GeneratorException | MalformedPackageURLException e) {
      // Unlike the Gradle processor, one malformed package URL fails the whole file rather than
      // skipping a single gem.
      throw new RuntimeException(e);
    }
  }
}
