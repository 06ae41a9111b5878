package com.telralix.insight.scan.tools.manifests.gradle.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a Gradle build script declares: its configurations (with what each extends from), which of them put
 * their dependencies on the compile or runtime class path, its external dependencies and its properties.
 */
public class BuildModel
{
  private static final Pattern PROPERTY_PATTERN = Pattern.compile("\\$\\{([^}]*)}|\\$([A-Za-z_]\\w*)");

  private File buildFile;

  private final Map<String, Set<String>> configurations = new LinkedHashMap<>();

  private Set<String> compileScopeConfigurations = new LinkedHashSet<>();

  private final List<GradleDependency> dependencies = new ArrayList<>();

  private final Map<String, String> properties = new LinkedHashMap<>();

  public void setBuildFile(final File buildFile) {
    this.buildFile = buildFile;
  }

  /**
   * The declared configurations, each with the names of the configurations it extends from.
   */
  public Map<String, Set<String>> getConfigurations() {
    return configurations;
  }

  public void addConfiguration(final String name, final Collection<String> extendsFrom) {
    configurations.computeIfAbsent(name, key -> new LinkedHashSet<>()).addAll(extendsFrom);
  }

  public Set<String> getCompileScopeConfigurations() {
    return compileScopeConfigurations;
  }

  public void setCompileScopeConfigurations(final Set<String> compileScopeConfigurations) {
    this.compileScopeConfigurations = compileScopeConfigurations;
  }

  public List<GradleDependency> getDependencies() {
    return dependencies;
  }

  public void addDependency(final GradleDependency dependency) {
    dependencies.add(dependency);
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperty(final String name, final String value) {
    properties.put(name, value);
  }

  /**
   * Returns {@code value} with each {@code $name} and {@code ${name}} replaced by the property's value, or
   * {@code null} when one of the properties is unknown.
   */
  public String resolveProperties(final String value) {
    if (value == null) {
      return null;
    }
    StringBuilder resolved = new StringBuilder();
    Matcher matcher = PROPERTY_PATTERN.matcher(value);
    while (matcher.find()) {
      String name = matcher.group(1) != null ? matcher.group(1).trim() : matcher.group(2);
      String propertyValue = properties.get(name);
      if (propertyValue == null) {
        return null;
      }
      matcher.appendReplacement(resolved, Matcher.quoteReplacement(propertyValue));
    }
    matcher.appendTail(resolved);
    return resolved.toString();
  }
}
