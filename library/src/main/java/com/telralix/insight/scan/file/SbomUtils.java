/*
 * Static helpers for the SBOM processors. They build library components and Maven or NuGet package
 * URLs, and write a component list as CycloneDX 1.3 XML. Every package URL is returned in
 * canonical string form.
 */
package com.telralix.insight.scan.file;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.com.github.packageurl.PackageURLBuilder;
import zz.org.cyclonedx.BomGeneratorFactory;
import zz.org.cyclonedx.CycloneDxSchema;
import zz.org.cyclonedx.exception.GeneratorException;
import zz.org.cyclonedx.generators.xml.BomXmlGenerator;
import zz.org.cyclonedx.model.Bom;
import zz.org.cyclonedx.model.Component;

public class SbomUtils
{
  private SbomUtils() {
  }

  /**
   * Writes {@code components} as a CycloneDX 1.3 XML document.
   */
  public static String createSbomXmlString(final List<Component> components)
      throws ParserConfigurationException, GeneratorException
  {
    final Bom bom = new Bom();
    bom.setComponents(components);
    final BomXmlGenerator xmlGenerator = BomGeneratorFactory.createXml(CycloneDxSchema.Version.VERSION_13, bom);
    // Builds the XML document that toXmlString then renders.
    xmlGenerator.generate();
    return xmlGenerator.toXmlString();
  }

  public static Component createLibraryComponent(final String name, final String version) {
    final Component component = new Component();
    // Only type, name and version are set; callers add scope, group or package URL.
    component.setType(Component.Type.LIBRARY);
    component.setName(name);
    component.setVersion(version);
    return component;
  }

  /**
   * Returns the maven package URL; the extension becomes the {@code type} qualifier unless it is the
   * default {@code jar}.
   */
  public static String createMavenPackageUrl(
      final String artifactId,
      final String groupId,
      final String version,
      final String extension,
      final String classifier) throws MalformedPackageURLException
  {
    final PackageURLBuilder builder = PackageURLBuilder.aPackageURL()
        .withType("maven")
        .withNamespace(groupId)
        .withName(artifactId)
        .withVersion(version);
    // A null or "jar" extension leaves out the type qualifier, since jar is the Maven default.
    if (extension != null && !"jar".equals(extension)) {
      builder.withQualifier("type", extension);
    }
    // A null classifier adds nothing.
    if (classifier != null) {
      builder.withQualifier("classifier", classifier);
    }
    return builder.build().canonicalize();
  }

  public static String createNugetPackageUrl(final String name, final String version)
      throws MalformedPackageURLException
  {
    return PackageURLBuilder.aPackageURL()
        .withType("nuget")
        .withName(name)
        .withVersion(version)
        .build()
        .canonicalize();
  }
}
