package com.telralix.insight.scan.file;

/**
 * The parts of a {@code package.json} that a scan uses: the project's name and version and its (runtime)
 * dependencies, an object of package name to version specifier.
 */
public class JavascriptScannerResult
{
  private Object name;

  private Object version;

  private Object dependencies;

  public Object getName() {
    return name;
  }

  public Object getVersion() {
    return version;
  }

  public Object getDependencies() {
    return dependencies;
  }
}
