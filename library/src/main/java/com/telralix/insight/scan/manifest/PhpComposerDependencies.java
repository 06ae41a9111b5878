/*
 * Gson binding target whose one field receives the package list from a JSON document's "packages"
 * array.
 */
package com.telralix.insight.scan.manifest;

import java.util.List;

import zz.com.google.gson.annotations.SerializedName;

public final class PhpComposerDependencies
{
  /**
   * List of dependency packages.
   */
  @SuppressWarnings({"unused", "WeakerAccess"})
  @SerializedName("packages") public List<PhpComposerPackage> packages;
}
