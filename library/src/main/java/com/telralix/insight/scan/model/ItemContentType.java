package com.telralix.insight.scan.model;

/**
 * The kind of content of a {@link ScanItem}, with its component format (the package URL type where one exists).
 */
public enum ItemContentType
{
  ALPINE_FILE("apk"),
  BOWER_FILE("bower"),
  CARGO("cargo"),
  CLAIR_SCANNER("clair"),
  COCOA_PODS("cocoapods"),
  CONAN_FILE("conan"),
  CONDA_FILE("conda"),
  CONTAINER_URI("docker"),
  CRAN_PACKAGES_FILE("cran"),
  DEBIAN_FILE("deb"),
  DRUPAL_FILE("drupal"),
  GO_MODULE("golang"),
  GRADLE_BUILD_FILE("maven"),
  IAC_FILE("iac"),
  JAVASCRIPT_PACKAGE_JSON("npm"),
  MAVEN_POM_FILE("maven"),
  NPM_FILE("npm"),
  NPM_FILE_SBOM("npm"),
  NUGET_CSPROJ_FILE("nuget"),
  NUGET_PACKAGES_CONFIG_FILE("nuget"),
  PHP_COMPOSER("composer"),
  POETRY_LOCK("pypi"),
  PYTHON_REQUIREMENTS("pypi"),
  RUBY_GEMS("gem"),
  SBOM("cyclonedx"),
  SWIFT_PACKAGE_FILE("swift"),
  TERRAFORM_PLAN_JSON("terraform"),
  YUM_PACKAGE_FILE("rpm");

  public final String format;

  ItemContentType(final String format) {
    this.format = format;
  }
}
