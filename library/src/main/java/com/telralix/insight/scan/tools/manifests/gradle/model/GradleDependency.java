package com.telralix.insight.scan.tools.manifests.gradle.model;

/**
 * An external dependency of a build script, with the configuration that declares it. Its coordinates are as
 * written: they may still hold {@code $name} or {@code ${name}} property references.
 */
public class GradleDependency
{
  private final String configuration;

  private final String group;

  private final String name;

  private final String version;

  private final String classifier;

  private final String extension;

  public GradleDependency(
      final String configuration,
      final String group,
      final String name,
      final String version,
      final String classifier,
      final String extension)
  {
    this.configuration = configuration;
    this.group = group;
    this.name = name;
    this.version = version;
    this.classifier = classifier;
    this.extension = extension;
  }

  public String getConfiguration() {
    return configuration;
  }

  public String getGroup() {
    return group;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String getClassifier() {
    return classifier;
  }

  public String getExtension() {
    return extension;
  }

  @Override
  public String toString() {
    return configuration + " " + group + ":" + name + ":" + version
        + (classifier != null ? ":" + classifier : "") + (extension != null ? "@" + extension : "");
  }
}
