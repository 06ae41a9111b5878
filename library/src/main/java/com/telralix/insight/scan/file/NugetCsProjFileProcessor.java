/*
 * Converts a .csproj file into a CycloneDX SBOM XML string of library components. It reads the
 * file's lines and joins them without separators. It unmarshals the result with the XStream
 * instance from NugetFactory and scans each item group for package references, plain references
 * and COM references, in that order. A candidate becomes a component with a NuGet purl only if its
 * name and version are non-blank and the visitor includes the name. Package references must also
 * have a non-floating version and must not exclude their assets. Parser-configuration and
 * generator failures are rethrown, while any other failure is logged and yields null.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.file.nuget.model.COMReference;
import com.telralix.insight.scan.file.nuget.model.ItemGroup;
import com.telralix.insight.scan.file.nuget.model.NugetFactory;
import com.telralix.insight.scan.file.nuget.model.PackageReference;
import com.telralix.insight.scan.file.nuget.model.Project;
import com.telralix.insight.scan.file.nuget.model.Reference;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.com.thoughtworks.xstream.XStream;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.lang3.StringUtils;
import zz.org.cyclonedx.exception.GeneratorException;
import zz.org.cyclonedx.model.Component;

public class NugetCsProjFileProcessor {
  private final Logger log = LoggerFactory.getLogger(NugetCsProjFileProcessor.class);
  private final FileVisitor fileVisitor;

  public NugetCsProjFileProcessor(FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
  }

  public String process(final TFile csProjFile) {
    log.debug("Processing .csproj file: {}", csProjFile.getAbsolutePath());
    // An empty file produces no SBOM at all.
    List<String> fileContents = FileUtils.readLines(csProjFile);
    if (fileContents.isEmpty()) {
      return null;
    }
    XStream xStream = NugetFactory.newCsProjInstance();
    try {
      Object unmarshalled = xStream.fromXML(String.join("", fileContents));
      // Any root element other than Project is not a supported project file.
      if (!(unmarshalled instanceof Project)) {
        return null;
      }
      Project project = (Project) unmarshalled;
      List<Component> components = new ArrayList<>();
      List<ItemGroup> itemGroups = project.getItemGroups();
      if (itemGroups != null) {
        for (ItemGroup itemGroup : itemGroups) {
          processPackageReferences(components, itemGroup);
          processReferences(components, itemGroup);
          processComReferences(components, itemGroup);
        }
      }
      // Still produces an SBOM when no components were collected, for example when the project has
      // no item groups.
      return SbomUtils.createSbomXmlString(components);
    } catch (ParserConfigurationException | GeneratorException e) {
      throw new RuntimeException(e);
    } catch (Exception e) {
      log.debug("Skipping unsupported .csproj file {}", csProjFile.getAbsolutePath());
    }
    return null;
  }

  private void processReferences(List<Component> components, ItemGroup itemGroup) {
    List<Reference> references = itemGroup.getReferences();
    if (references != null) {
      for (Reference ref : references) {
        String name = ref.getName();
        String version = ref.getVersion();
        addComponentsIfValid(components, name, version, isValidReference(name, version));
      }
    }
  }

  private void processComReferences(List<Component> components, ItemGroup itemGroup) {
    List<COMReference> comReferences = itemGroup.getComReferences();
    if (comReferences != null) {
      for (COMReference ref : comReferences) {
        String include = ref.getInclude();
        String version = ref.getVersion();
        addComponentsIfValid(components, include, version, isValidReference(include, version));
      }
    }
  }

  private void processPackageReferences(List<Component> components, ItemGroup itemGroup) {
    List<PackageReference> packageReferences = itemGroup.getPackageReferences();
    if (packageReferences != null) {
      for (PackageReference ref : packageReferences) {
        String include = ref.getInclude();
        String version = ref.getVersion();
        addComponentsIfValid(components, include, version, isValidPackageReference(ref));
      }
    }
  }

  private void addComponentsIfValid(
      List<Component> components,
      String include,
      String version,
      Supplier<Boolean> checkValidReference) {
    // The validity supplier is evaluated first, and the visitor's name filter runs only for valid
    // entries. A component whose purl cannot be built is dropped without the exclusion log below.
    if (checkValidReference.get() && isNotSensitiveContent(include)) {
      Component component = getComponent(include, version);
      if (component != null) {
        components.add(component);
      }
    } else {
      log.debug("Excluding nuget dependency {}:{}", include, version);
    }
  }

  private Supplier<Boolean> isValidReference(String name, String version) {
    // Plain and COM references need only a non-blank name and version.
    return () -> StringUtils.isNoneBlank(name, version);
  }

  private Supplier<Boolean> isValidPackageReference(PackageReference packageReference) {
    // For example, version "1.*" is rejected as floating. IncludeAssets "none" or ExcludeAssets
    // "all" also rejects the entry. Both comparisons are exact and case-sensitive, so "None" still
    // passes.
    return () -> {
      if (StringUtils.isAnyBlank(packageReference.getInclude(), packageReference.getVersion())) {
        return false;
      }
      if (isFloatingVersion(packageReference.getVersion())) {
        return false;
      }
      return !"none".equals(packageReference.getIncludeAssets())
          && !"all".equals(packageReference.getExcludeAssets());
    };
  }

  private boolean isNotSensitiveContent(String componentName) {
    return fileVisitor.includeResourceName(componentName);
  }

  private boolean isFloatingVersion(String version) {
    // Any asterisk anywhere counts as floating, as in "2.0.*" or "*".
    return version.contains("*");
  }

  private Component getComponent(final String name, final String version) {
    Component component = SbomUtils.createLibraryComponent(name, version);
    try {
      // The purl is built from the name and version stored on the created component rather than
      // from the raw arguments.
      String packageUrl = SbomUtils.createNugetPackageUrl(component.getName(), component.getVersion());
      component.setPurl(packageUrl);
    } catch (MalformedPackageURLException e) {
      log.debug("Invalid coordinates found in the .csproj file", e);
      return null;
    }
    return component;
  }
}
