/*
 * Reads bower.json through the Bower deserializer, drops each dependency whose name the file
 * visitor does not include, and returns the remaining model serialized back to JSON text.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.BowerDependencies;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

import zz.com.google.gson.JsonParser;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;

/**
 * Processor for bower.json: writes back its dependencies, less the sensitive ones.
 */
public class BowerProcessor
{
  private final FileVisitor fileVisitor;

  private final Logger log;

  public BowerProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    // Shares the visitor's logger, so exclusions show up in the scan's log.
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing bower file: {}", file.getAbsolutePath());
    // The file is read as UTF-8 and closed by try-with-resources, even when parsing fails.
    try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      BowerDependencies bowerDependencies =
          new BowerDependencies.BowerDependenciesDeserializer().deserialize(JsonParser.parseReader(reader));
      // Removes in place from the deserialized list, so the serializer below sees only the kept
      // dependencies.
      bowerDependencies.dependencies.removeIf(dependency -> {
        if (fileVisitor.includeResourceName(dependency.name)) {
          return false;
        }
        log.debug("Excluding Bower package '{}'.", dependency.name);
        return true;
      });
      return new BowerDependencies.BowerDependenciesSerializer().serialize(bowerDependencies).toString();
    }
    catch (IOException e) {
      // Wrapped unchecked, so callers get a RuntimeException, not an IOException.
      throw new RuntimeException(e);
    }
  }
}
