/*
 * Gets a conan file's lines from the given reader, parses them into a ConanFile, strips the
 * dependencies the file visitor excludes from its three requirement lists, and returns that model
 * as Gson JSON.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.ConanDependency;
import com.telralix.insight.scan.manifest.ConanFile;

import java.util.List;

import org.slf4j.Logger;

import zz.com.google.gson.Gson;
import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Processor for conan files: reads the file's sections through its reader into a {@link ConanFile} and writes that
 * back, less the sensitive dependencies.
 */
public class ConanFileProcessor
{
  private final Gson gson = new Gson();

  private final FileVisitor fileVisitor;

  /**
   * Any ManifestFileReader works, such as the txt or py readers, as long as it yields the
   * section-header-and-value lines ConanFile parses.
   */
  private final ManifestFileReader reader;

  private final Logger log;

  public ConanFileProcessor(final FileVisitor fileVisitor, final ManifestFileReader reader) {
    this.fileVisitor = fileVisitor;
    this.reader = reader;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing conan file: {}", file.getAbsolutePath());
    ConanFile conanFile = ConanFile.fromFileContents(reader.readLines(file));
    // All three lists are filtered, so a sensitive name is removed whichever section it came from.
    filterSensitiveContent(conanFile.requires);
    filterSensitiveContent(conanFile.buildRequires);
    filterSensitiveContent(conanFile.fullRequires);
    // The output is the JSON form of the filtered model, not the file's own format.
    return gson.toJson(conanFile);
  }

  private void filterSensitiveContent(final List<ConanDependency> dependencies) {
    // Removes in place from the model's list.
    dependencies.removeIf(dependency -> {
      if (fileVisitor.includeResourceName(dependency.name)) {
        return false;
      }
      // Logs the full dependency string, not just the name.
      log.debug("Excluding conan package '{}'.", dependency.getConanDependencyString());
      return true;
    });
  }
}
