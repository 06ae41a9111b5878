package com.telralix.insight.scan.manifest;

import zz.com.google.gson.annotations.SerializedName;

public final class PhpComposerPackage
{
  /**
   * Qualified name of dependency bundle, including both vendor and package name.
   */
  @SuppressWarnings({"WeakerAccess", "CanBeFinal"})
  @SerializedName("name") public String name;
  /**
   * Version of dependency packages.
   */
  @SuppressWarnings({"WeakerAccess", "CanBeFinal"})
  @SerializedName("version") public String version;

  @Override
  public String toString() {
    // Renders as name:version, for example "vendor/pkg:1.2.0"; a missing part prints as "null".
    return name + ':' + version;
  }
}
