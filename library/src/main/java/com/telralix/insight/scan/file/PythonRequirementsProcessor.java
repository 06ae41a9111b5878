/*
 * Reads a pip requirements file line by line and strips comments, then skips blank and option
 * lines. It parses the rest with PythonDependency.fromString and keeps, in file order, the string
 * form of each dependency whose name FileVisitor includes, one per line.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.PythonDependency;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Processor for pip requirements files: gives one dependency per line, without comments and option lines.
 */
public class PythonRequirementsProcessor
{
  private final FileVisitor fileVisitor;

  private final Logger log;

  public PythonRequirementsProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing Python requirements file: {}", file.getAbsolutePath());
    List<String> dependencies = new ArrayList<>();
    for (String line : FileUtils.readLines(file)) {
      // a comment starts the line or follows whitespace
      String requirement = line.replaceFirst("(^|\\s)#.*", "").trim();
      // Lines such as "-r other.txt" or "-e ." are skipped, so referenced files are not followed.
      if (requirement.isEmpty() || requirement.startsWith("-")) {
        continue;
      }
      PythonDependency dependency = PythonDependency.fromString(requirement);
      // A line the parser cannot read is dropped without logging.
      if (dependency == null) {
        continue;
      }
      if (fileVisitor.includeResourceName(dependency.name)) {
        dependencies.add(dependency.toString());
      }
      else {
        log.debug("Excluding Python dependency '{}'.", dependency.name);
      }
    }
    // Gives an empty string when nothing is kept.
    return String.join("\n", dependencies);
  }
}
