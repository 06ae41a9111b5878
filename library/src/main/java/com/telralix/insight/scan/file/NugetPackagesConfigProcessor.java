/*
 * Converts a packages.config file into a CycloneDX SBOM XML string. It joins the file's lines and
 * unmarshals them with the XStream instance from NugetFactory. Each package with a non-blank id
 * and version that the visitor includes becomes a library component with a NuGet purl. An empty
 * file or a root other than Packages yields null. Unlike the .csproj processor, unmarshalling
 * errors are not caught here and propagate to the caller.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.file.nuget.model.NugetFactory;
import com.telralix.insight.scan.file.nuget.model.Packages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.com.thoughtworks.xstream.XStream;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.cyclonedx.exception.GeneratorException;
import zz.org.cyclonedx.model.Component;

public class NugetPackagesConfigProcessor {
  private final Logger log = LoggerFactory.getLogger(NugetPackagesConfigProcessor.class);
  private final FileVisitor fileVisitor;

  public NugetPackagesConfigProcessor(FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile configFile) {
    log.debug("Processing packages.config file: {}", configFile.getAbsolutePath());
    List<String> fileContents = FileUtils.readLines(configFile);
    if (fileContents.isEmpty()) {
      return null;
    }
    XStream xStream = NugetFactory.newPackagesConfigInstance();
    Object unmarshalled = xStream.fromXML(String.join("", fileContents));
    if (unmarshalled instanceof Packages) {
      Packages packages = (Packages) unmarshalled;
      List<Component> components = new ArrayList<>();
      if (packages.getPackages() != null) {
        for (com.telralix.insight.scan.file.nuget.model.Package pkg : packages.getPackages()) {
          // Validity is checked before the visitor's name filter; entries failing either are
          // logged and skipped.
          if (isValidPackage(pkg) && isNotSensitiveContent(pkg)) {
            Component component = getComponent(pkg);
            // A component whose purl could not be built comes back null and is dropped.
            if (component != null) {
              components.add(component);
            }
          } else {
            log.debug("Excluding nuget dependency {}:{}", pkg.getId(), pkg.getVersion());
          }
        }
      }
      try {
        // An SBOM string is produced even when every package was excluded.
        return SbomUtils.createSbomXmlString(components);
      } catch (ParserConfigurationException | GeneratorException e) {
        throw new RuntimeException(e);
      }
    }
    return null;
  }

  private boolean isNotSensitiveContent(final com.telralix.insight.scan.file.nuget.model.Package pkg) {
    return fileVisitor.includeResourceName(pkg.getId());
  }

  private boolean isValidPackage(final com.telralix.insight.scan.file.nuget.model.Package pkg) {
    return !isAnyBlank(pkg.getId(), pkg.getVersion());
  }

  /**
   * True as soon as any attribute is null or only whitespace; for example (" ", "1.0") is blank,
   * while ("Newtonsoft.Json", "13.0.1") is not.
   */
  private boolean isAnyBlank(String... attributes) {
    for (String attribute : attributes) {
      if (null == attribute || "".equals(attribute.trim())) {
        return true;
      }
    }
    return false;
  }

  private Component getComponent(final com.telralix.insight.scan.file.nuget.model.Package pkg) {
    Component component = SbomUtils.createLibraryComponent(pkg.getId(), pkg.getVersion());
    try {
      String purl = SbomUtils.createNugetPackageUrl(component.getName(), component.getVersion());
      component.setPurl(purl);
    } catch (MalformedPackageURLException e) {
      log.debug("Invalid coordinates found in the file packages.config", e);
      return null;
    }
    return component;
  }
}
