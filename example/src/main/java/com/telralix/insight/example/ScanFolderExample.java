/*
 * Walks the folder named by the first argument and hands each regular file to a FileVisitor, in
 * sorted path order. The visitor passes each file to a ManifestContentProcessor and writes what it
 * finds into the shared ScanSession. Only after the walk finishes does main read that session's
 * scan and print its items and modules.
 */
package com.telralix.insight.example;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.file.Config;
import com.telralix.insight.scan.file.FileVisitor;
import com.telralix.insight.scan.file.ManifestContentProcessor;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanModule;
import com.telralix.insight.scan.model.ScanSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * Example: scans each file of the folder given as the argument through FileVisitor and ManifestContentProcessor,
 * then prints each scan item (path, content type, first line of content) and the modules that the scan recorded.
 */
public class ScanFolderExample
{
  public static void main(final String[] args) throws IOException {
    Logger log = LoggerFactory.getLogger(ScanFolderExample.class);
    ScanSession session = new ScanSession(new ScanConfiguration());
    FileVisitor visitor = new FileVisitor(session,
        new ManifestContentProcessor(new Config(), new Anonymizer(), new Digester(), log), log);
    // Files.walk keeps directory handles open until its stream is closed, so the
    // try-with-resources is needed; without an argument, args[0] throws
    // ArrayIndexOutOfBoundsException.
    try (Stream<Path> files = Files.walk(Paths.get(args[0]))) {
      // Sorting makes the item order repeatable, and directories are skipped; visit catches
      // IOException and RuntimeException itself, so one unreadable file does not stop the walk.
      files.filter(Files::isRegularFile).sorted().forEach(path -> visitor.visit(new TFile(path.toFile())));
    }
    for (ScanItem item : session.getScan().getScanItems()) {
      // The limit of 2 stops splitting after the first newline, so content "a\nb\nc" prints as
      // "a".
      System.out.println(item.getPath() + "  " + item.getContentType() + "  " + item.getContent().split("\n", 2)[0]);
    }
    for (ScanModule module : session.getScan().getModules()) {
      System.out.println("module " + module.getPurl() + " (" + module.getFormat() + ", " + module.getManifest() + "): "
          + module.getDependencies().size() + " dependencies");
    }
  }
}
