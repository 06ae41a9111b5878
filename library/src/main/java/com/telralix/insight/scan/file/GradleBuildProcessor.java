/*
 * Reads a Groovy build file into a BuildModel and keeps only the dependencies whose configuration
 * is one of the model's compile-scope configurations. Each kept dependency has property references
 * in its coordinates resolved, and is dropped if they stay unresolved or if FileVisitor's
 * sensitive-name patterns exclude its group or name. The remaining dependencies become REQUIRED
 * library components with Maven package URLs, written out as CycloneDX XML through SbomUtils.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.GradleDependency;
import com.telralix.insight.scan.tools.manifests.gradle.parser.GroovyBuildFileReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.lang3.StringUtils;
import zz.org.cyclonedx.exception.GeneratorException;
import zz.org.cyclonedx.model.Component;

/**
 * Processor for Gradle build files: an SBOM of the external dependencies of the compile-scope configurations,
 * with Maven package URLs.
 */
public class GradleBuildProcessor
{
  private final FileVisitor fileVisitor;

  private final Logger log;

  public GradleBuildProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing build.gradle file: {}", file.getAbsolutePath());
    try {
      final BuildModel model = new GroovyBuildFileReader().read(file);
      // Keeps first-seen order, and the set drops a component equal to one added earlier.
      final Set<Component> components = new LinkedHashSet<>();
      for (GradleDependency dependency : model.getDependencies()) {
        if (model.getCompileScopeConfigurations().contains(dependency.getConfiguration())) {
          addComponent(dependency, model, components);
        }
      }
      // Copied into a list because the SBOM writer takes a List.
      return SbomUtils.createSbomXmlString(new ArrayList<>(components));
    }
    catch (IOException | ParserConfigurationException | GeneratorException e) {
      // Checked parse and generation failures fail the whole file as an unchecked exception.
      throw new RuntimeException(e);
    }
  }

  private void addComponent(final GradleDependency dependency, final BuildModel model, final Set<Component> components) {
    String group = model.resolveProperties(dependency.getGroup());
    String name = model.resolveProperties(dependency.getName());
    String version = model.resolveProperties(dependency.getVersion());
    String classifier = model.resolveProperties(dependency.getClassifier());
    String extension = model.resolveProperties(dependency.getExtension());
    // A coordinate counts as unresolved when group, name or version ends up blank, or when a
    // classifier or extension was declared but resolves to null.
    if (StringUtils.isAnyBlank(group, name, version)
        || (dependency.getClassifier() != null && classifier == null)
        || (dependency.getExtension() != null && extension == null)) {
      log.debug("Skipping unresolved Gradle dependency '{}'.", dependency);
      return;
    }
    // Group and name are each matched against the sensitive patterns; the version is never
    // checked.
    if (!fileVisitor.includeResourceName(group) || !fileVisitor.includeResourceName(name)) {
      log.debug("Excluding Gradle dependency '{}'.", dependency);
      return;
    }
    try {
      Component component = SbomUtils.createLibraryComponent(name, version);
      component.setGroup(group);
      component.setScope(Component.Scope.REQUIRED);
      // The URL helper takes the artifact name before the group; an extension of "jar" or null
      // adds no type qualifier.
      component.setPurl(SbomUtils.createMavenPackageUrl(name, group, version, extension, classifier));
      components.add(component);
    }
    catch (MalformedPackageURLException e) {
      // Only this dependency is lost; the others still go into the SBOM.
      log.debug("Invalid coordinates found in the build.gradle file", e);
    }
  }
}
