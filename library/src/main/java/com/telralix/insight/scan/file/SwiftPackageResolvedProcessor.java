/*
 * Parses Package.resolved as a JSON tree and finds its pins array, either under "object" or at the
 * top. It removes in place each pin whose name FileVisitor excludes, then reserializes the whole
 * tree with Gson, so every other field is kept but the layout becomes compact.
 */
package com.telralix.insight.scan.file;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.slf4j.Logger;

import zz.com.google.gson.Gson;
import zz.com.google.gson.JsonArray;
import zz.com.google.gson.JsonElement;
import zz.com.google.gson.JsonObject;
import zz.com.google.gson.JsonParser;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;

/**
 * Processor for Swift Package.resolved files: writes the file back without the excluded pins. Version 1 files
 * hold the pins under "object" and name them "package", later versions hold them at the top, named "identity".
 */
public class SwiftPackageResolvedProcessor
{
  private final FileVisitor fileVisitor;

  private final Logger log;

  public SwiftPackageResolvedProcessor(final FileVisitor fileVisitor) {
    this.fileVisitor = fileVisitor;
    this.log = fileVisitor.log;
  }

  public String process(final TFile file) {
    log.debug("Processing Package.resolved file: {}", file.getAbsolutePath());
    try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
      JsonObject resolved = JsonParser.parseReader(reader).getAsJsonObject();
      // The format is told apart only by whether an "object" key is present; the file's "version"
      // field is not read.
      JsonObject pinsHolder = resolved.has("object") ? resolved.getAsJsonObject("object") : resolved;
      JsonArray pins = pinsHolder.getAsJsonArray("pins");
      // Without a pins array the file comes back unchanged apart from formatting.
      if (pins != null) {
        Iterator<JsonElement> it = pins.iterator();
        while (it.hasNext()) {
          JsonObject pin = it.next().getAsJsonObject();
          // A version 1 pin is named by "package" and a later pin by "identity"; "package" is
          // checked first.
          String name = (pin.has("package") ? pin.get("package") : pin.get("identity")).getAsString();
          if (!fileVisitor.includeResourceName(name)) {
            log.debug("Excluding Swift package '{}'.", name);
            // Removing through the iterator deletes the pin from the array being walked without
            // breaking the loop.
            it.remove();
          }
        }
      }
      return new Gson().toJson(resolved);
    }
    catch (IOException e) {
      // Only read and close failures arrive here; Gson's parse errors are already unchecked.
      throw new RuntimeException(e);
    }
  }
}
