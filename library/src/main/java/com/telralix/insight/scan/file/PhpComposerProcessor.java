/*
 * Reads a composer JSON file with Gson into PhpComposerDependencies, removes packages whose names
 * the visitor excludes, and serializes what remains back to JSON. An empty document makes Gson
 * return null, which yields null, and IO failures are rethrown unchecked. Only fields mapped by
 * PhpComposerDependencies survive the round trip; other JSON keys are not written back.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.PhpComposerDependencies;
import com.telralix.insight.scan.manifest.PhpComposerPackage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.slf4j.Logger;

import zz.com.google.gson.Gson;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;

public class PhpComposerProcessor {

  private final Logger log;
  private final Gson gson = new Gson();
  private final FileVisitor fileVisitor;

  public PhpComposerProcessor(FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing composer file: {}", file.getAbsolutePath());
    try (final Reader reader = new InputStreamReader(new TFileInputStream(file),
        StandardCharsets.UTF_8)) {
      final PhpComposerDependencies result = gson.fromJson(reader, PhpComposerDependencies.class);
      if (result == null) {
        return null;
      }
      filterSensitiveContent(result);
      return gson.toJson(result);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private void filterSensitiveContent(final PhpComposerDependencies result) {
    // A file without a packages list is returned unchanged.
    if (result.packages != null) {
      final Iterator<PhpComposerPackage> it = result.packages.iterator();
      while (it.hasNext()) {
        final PhpComposerPackage phpComposerPackage = it.next();
        if (!fileVisitor.includeResourceName(phpComposerPackage.name)) {
          log.debug("Not including component '{}'.", phpComposerPackage.name);
          // Removal goes through the iterator so the list can shrink while it is traversed.
          it.remove();
        }
      }
    }
  }

}
