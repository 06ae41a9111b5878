/*
 * Turns a Maven POM into a CycloneDX SBOM XML string of its declared dependencies. process merges
 * direct and dependencyManagement entries and filters them by the visitor's resource-name rules,
 * scope and completeness. resolveDependency then substitutes ${...} placeholders from the POM's
 * own properties, and addComponent attaches a Maven package URL before collecting each component.
 * POMs under META-INF and POMs with no dependencies yield null, and any read or parse failure is
 * rethrown wrapped in a RuntimeException.
 */
package com.telralix.insight.scan.file;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;
import zz.org.apache.commons.lang3.ObjectUtils;
import zz.org.apache.commons.lang3.StringUtils;
import zz.org.apache.maven.model.Dependency;
import zz.org.apache.maven.model.Model;
import zz.org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import zz.org.cyclonedx.model.Component;

public class MavenPomProcessor
{

  private final Logger log;
  private final FileVisitor fileVisitor;
  /**
   * A dependency with no scope passes, since contains(null) is false; compile, runtime and other
   * scopes pass as well.
   */
  private static final List<String> UNSUPPORTED_SCOPES = Arrays.asList("test", "provided");
  /**
   * The reluctant match lets "${a}-${b}" yield two placeholders instead of one spanning both.
   */
  private static final Pattern PROPERTY_PATTERN = Pattern.compile("\\$\\{(.*?)}");

  public MavenPomProcessor(final FileVisitor fileVisitor)
  {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    final String pomFilePath = file.getAbsolutePath();
    if (isEmbeddedJarPomFile(pomFilePath)) {
      log.debug("Skipping embedded jar pom.xml file: {}", pomFilePath);
      return null;
    }

    log.debug("Processing pom.xml file: {}", pomFilePath);

    try (InputStream inputStream = new TFileInputStream(file)) {
      final MavenXpp3Reader xpp3Reader = new MavenXpp3Reader();
      final Model model = xpp3Reader.read(inputStream);

      // Copied into a new list so that adding the managed dependencies does not change the model's
      // own list.
      final List<Dependency> dependencies = new ArrayList<>(model.getDependencies());
      if (model.getDependencyManagement() != null) {
        dependencies.addAll(model.getDependencyManagement().getDependencies());
      }

      if (!dependencies.isEmpty()) {
        // Insertion order is kept and components the Component equality treats as equal are stored
        // once, e.g. a coordinate listed both directly and under dependencyManagement.
        final Set<Component> components = new LinkedHashSet<>();

        for (Dependency dependency : dependencies) {
          if (isNotSensitiveContent(dependency)
              && !UNSUPPORTED_SCOPES.contains(dependency.getScope())
              && isValidDependency(dependency)) {
            resolveDependency(dependency, model.getProperties(), components);
          }
        }
        return SbomUtils.createSbomXmlString(new ArrayList<>(components));
      }
    } catch (Exception e) {
      // Any exception, including XML parse errors, escapes as unchecked, so the caller decides
      // whether one bad POM stops the scan.
      throw new RuntimeException(e);
    }

    return null;
  }

  boolean isEmbeddedJarPomFile(final String absolutePath) {
    // Matches any pom.xml below a META-INF directory, in either slash style, e.g.
    // "/lib/a.jar/META-INF/maven/g/a/pom.xml", but not "/proj/pom.xml".
    return absolutePath.matches("(?i).*[\\\\/]META-INF([\\\\/].*)?[\\\\/]pom.xml");
  }

  private boolean isValidDependency(final Dependency dep) {
    return isNotEmpty(dep.getArtifactId())
        && isNotEmpty(dep.getGroupId())
        && isNotEmpty(dep.getVersion())
        && isNotRange(dep.getVersion());
  }

  private boolean isNotRange(final String version) {
    // Any bracket or parenthesis marks a version range, e.g. "[1.0,2.0)", and such dependencies
    // are dropped.
    return !StringUtils.containsAny(version, "[]()");
  }

  private void resolveDependency(
      final Dependency dependency, final Properties properties, final Set<Component> components) {
    String artifactId = resolvePropertyValue(dependency.getArtifactId(), properties);
    String groupId = resolvePropertyValue(dependency.getGroupId(), properties);
    String version = resolvePropertyValue(dependency.getVersion(), properties);
    String extension = resolvePropertyValue(dependency.getType(), properties);

    // allNotNull includes the extension, so a dependency whose type resolves to null is skipped
    // along with any whose placeholder has no property.
    if (ObjectUtils.allNotNull(artifactId, groupId, version, extension) && isNotRange(version)) {
      Component component = SbomUtils.createLibraryComponent(artifactId, version);
      component.setGroup(groupId);
      component.setScope(Component.Scope.REQUIRED);

      // A classifier that resolves to null or empty drops the dependency entirely rather than
      // adding it without a classifier.
      if (dependency.getClassifier() != null) {
        String classifier = resolvePropertyValue(dependency.getClassifier(), properties);
        if (isNotEmpty(classifier)) {
          addComponent(
              artifactId, groupId, version, extension, classifier, component, components);
        }
      } else {
        addComponent(artifactId, groupId, version, extension, null, component, components);
      }
    }
  }

  /**
   * Returns null as soon as any placeholder names a missing property; for "${spring.version}" with
   * spring.version=5.3.1 it yields "5.3.1", and substituted values are not scanned again for
   * placeholders.
   */
  private String resolvePropertyValue(String value, final Properties properties) {
    if (value != null) {
      Matcher matcher = PROPERTY_PATTERN.matcher(value.trim());
      while (matcher.find()) {
        String match = matcher.group(0);
        String propertyName = matcher.group(1);
        String propertyValue = properties.getProperty(propertyName);
        if (propertyValue == null) {
          return null;
        }
        value = value.replace(match, propertyValue);
      }
    }
    return value;
  }

  private boolean isNotSensitiveContent(final Dependency dependency) {
    // Both the group and the artifact must pass the visitor's includeResourceName check.
    return fileVisitor.includeResourceName(dependency.getGroupId())
        && fileVisitor.includeResourceName(dependency.getArtifactId());
  }

  private boolean isNotEmpty(final String value) {
    return value != null && !value.isEmpty();
  }

  private void addComponent(
      final String artifactId,
      final String groupId,
      final String version,
      final String extension,
      final String classifier,
      final Component component,
      final Set<Component> components) {
    try {
      component.setPurl(
          SbomUtils.createMavenPackageUrl(artifactId, groupId, version, extension, classifier));
      components.add(component);
    } catch (MalformedPackageURLException e) {
      log.debug("Invalid coordinates found in the pom file", e);
    }
  }
}
