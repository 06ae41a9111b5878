/*
 * Converts a Poetry lock file into a CycloneDX SBOM XML string. process loads a PoetryFile and
 * keeps each package that has a non-blank name and version and whose name the FileVisitor accepts.
 * It turns each kept package into a library component, nests the package's children as
 * sub-components, and passes the list to SbomUtils.createSbomXmlString. Every checked failure from
 * parsing, package URL building or SBOM generation is rethrown as a RuntimeException.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.PoetryPackage;
import com.telralix.insight.scan.model.ItemContentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.com.github.packageurl.PackageURLBuilder;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.lang3.StringUtils;
import zz.org.cyclonedx.exception.GeneratorException;
import zz.org.cyclonedx.model.Component;

public class PoetryLockProcessor
{
  static final String POETRY_COORDINATE_NAME = "name";

  static final String POETRY_COORDINATE_VERSION = "version";

  static final String POETRY_COORDINATE_QUALIFIER = "qualifier";

  static final String POETRY_COORDINATE_EXTENSION = "extension";

  private final Logger log = LoggerFactory.getLogger(PoetryLockProcessor.class);

  private final FileVisitor fileVisitor;

  public PoetryLockProcessor(FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process( final TFile file )
  {
    try
    {
      log.debug("Processing poetry lock file: {}", file.getAbsolutePath());

      PoetryFile poetryFile = PoetryFile.fromFileContents( file );

      // Use LinkedHashSet to remove duplicates.
      final Set<Component> components = new LinkedHashSet<>();
      for ( final PoetryPackage poetryPackage : poetryFile.getPoetryPackages() ) {
        // Only top-level packages are filtered here. Children are added in mapToBomComponent
        // without these checks.
        if ( isValidPackage( poetryPackage ) && isNotSensitiveContent( poetryPackage ) ) {
          mapToBomComponent( poetryPackage, components );
        }
      }
      return SbomUtils.createSbomXmlString( new ArrayList<>(components) );
    }
    catch ( ParserConfigurationException | GeneratorException | MalformedPackageURLException | IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  private boolean isNotSensitiveContent( final PoetryPackage poetryPackage ) {
    return fileVisitor.includeResourceName(poetryPackage.getName());
  }

  private boolean isValidPackage( final PoetryPackage poetryPackage ) {
    return StringUtils.isNotBlank(poetryPackage.getName()) && StringUtils.isNotBlank(poetryPackage.getVersion());
  }

  private void mapToBomComponent(final PoetryPackage poetryPackage, final Set<Component> components) throws MalformedPackageURLException
  {
    Component component = createBomComponent(poetryPackage);
    // Each child becomes a new component nested under its parent, so a dependency shared by
    // several packages appears once under each of them.
    for ( final PoetryPackage child : poetryPackage.getPoetryPackages() ) {
      component.addComponent(createBomComponent(child));
    }
    components.add(component);
  }

  private Component createBomComponent(final PoetryPackage poetryPackage) throws MalformedPackageURLException
  {
    Component component = SbomUtils.createLibraryComponent(poetryPackage.getName(), poetryPackage.getVersion());

    // The package URL takes its name and version from the component SbomUtils built, not directly
    // from the package.
    final PackageURLBuilder packageURLBuilder = PackageURLBuilder.aPackageURL()
        .withType(ItemContentType.POETRY_LOCK.format)
        .withName(component.getName())
        .withVersion(component.getVersion());

    // Qualifiers are added only when present. A wheel variant with qualifier "py3-none-any" and
    // extension "whl" gets both, while a variant with neither gets a URL with only name and
    // version.
    if ( StringUtils.isNotBlank( poetryPackage.getExtension() ) )
    {
      packageURLBuilder.withQualifier(POETRY_COORDINATE_EXTENSION, poetryPackage.getExtension());
    }
    if ( StringUtils.isNotBlank( poetryPackage.getQualifier() ) )
    {
      packageURLBuilder.withQualifier(POETRY_COORDINATE_QUALIFIER, poetryPackage.getQualifier());
    }
    component.setPurl(packageURLBuilder.build().canonicalize());

    return component;
  }
}
