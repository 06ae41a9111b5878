/*
 * Builds archives with TrueZIP and reads them back through TFileUtils: the archive detector it
 * makes, its dataLength and its openInputStream. The detector maps the extra extension foo to the
 * ZIP driver, so a.foo is treated as an archive next to the standard types. Writes go through
 * TrueZIP's virtual file system, which must be unmounted before the files on disk are complete, so
 * umount is called mid-test and after each test. The second test writes a WinZip AES encrypted
 * entry and expects reading it to fail with a ZipCryptoException as the cause.
 */
package com.telralix.insight.scan.archive;

import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.model.ScanConfiguration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zz.de.schlichtherle.truezip.crypto.param.AesKeyStrength;
import zz.de.schlichtherle.truezip.file.TArchiveDetector;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileOutputStream;
import zz.de.schlichtherle.truezip.file.TVFS;
import zz.de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import zz.de.schlichtherle.truezip.socket.sl.IOPoolLocator;
import zz.de.schlichtherle.truezip.zip.WinZipAesParameters;
import zz.de.schlichtherle.truezip.zip.ZipCryptoException;
import zz.de.schlichtherle.truezip.zip.ZipEntry;
import zz.de.schlichtherle.truezip.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TFileUtilsTest
{
  /**
   * One name per archive type the detector must recognise; a.foo depends on the foo mapping given
   * to detector.
   */
  private static final List<String> ARCHIVES = List.of("a.zip", "a.jar", "a.tar.gz", "a.tar.bz2", "a.tar.xz", "a.foo");

  @TempDir
  Path dir;

  private final TArchiveDetector detector = TFileUtils.getArchiveDetector(Map.of(TFileUtils.Driver.ZIP, "foo"), null);

  @AfterEach
  void unmount() throws IOException {
    // Unmounting flushes and releases archives held by the virtual file system, so one test's
    // archives do not stay mounted into the next.
    TVFS.umount();
  }

  /**
   * Reads a whole file or archive entry through TFileUtils.openInputStream and closes the stream
   * after.
   */
  private static byte[] read(final TFile file) throws IOException {
    try (InputStream in = TFileUtils.openInputStream(file)) {
      return in.readAllBytes();
    }
  }

  @Test
  void entriesOfArchivesAreListedAndRead() throws IOException {
    ScanConfiguration config = new ScanConfiguration();
    config.setArchiveDriverMappings(Map.of(TFileUtils.Driver.ZIP, "foo"));
    // The supported types come from the configuration: the mapped foo plus the built-in ones,
    // nupkg and whl among them.
    assertTrue(new FileScanner(null, null).getSupportedArchiveTypes(config)
        .containsAll(List.of("zip", "jar", "tar.gz", "tar.bz2", "tar.xz", "foo", "nupkg", "whl")));

    // The writing detector maps foo to ZipDriver by itself, apart from TFileUtils, so reading back
    // checks the detector TFileUtils builds.
    TArchiveDetector writer = new TArchiveDetector(TArchiveDetector.ALL, "foo", new ZipDriver(IOPoolLocator.SINGLETON));
    for (String name : ARCHIVES) {
      TFile archive = new TFile(dir.resolve(name).toFile(), writer);
      // Writing under inner.jar makes a nested archive, as the writing detector treats jar as an
      // archive type.
      for (String entry : List.of("dir/a.txt", "inner.jar/b.txt")) {
        try (OutputStream out = new TFileOutputStream(new TFile(archive, entry))) {
          out.write(entry.getBytes(StandardCharsets.UTF_8));
        }
      }
    }
    // Unmount here so every archive is complete on disk before it is sized and read with the other
    // detector.
    TVFS.umount();

    for (String name : ARCHIVES) {
      TFile archive = new TFile(dir.resolve(name).toFile(), detector);
      assertTrue(archive.isArchive(), name);
      assertEquals(Set.of("dir", "inner.jar"), Set.of(archive.list()), name);
      // For the archive file itself, dataLength and the stream give the raw bytes on disk, not its
      // entries.
      assertEquals(Files.size(dir.resolve(name)), TFileUtils.dataLength(archive), name);
      assertArrayEquals(Files.readAllBytes(dir.resolve(name)), read(archive), name);

      TFile entry = new TFile(archive, "dir/a.txt");
      assertEquals("dir/a.txt", new String(read(entry), StandardCharsets.UTF_8), name);
      // Worked: the entry holds the nine UTF-8 bytes of dir/a.txt, so its length is 9.
      assertEquals(9, TFileUtils.dataLength(entry), name);

      TFile inner = new TFile(archive, "inner.jar");
      assertTrue(inner.isArchive(), name);
      byte[] innerBytes = read(inner);
      assertEquals(innerBytes.length, TFileUtils.dataLength(inner), name);
      // A nested archive reads as its stored bytes; P is the first byte of a ZIP local header
      // signature.
      assertEquals('P', innerBytes[0], name);
      assertEquals("inner.jar/b.txt", new String(read(new TFile(inner, "b.txt")), StandardCharsets.UTF_8));
    }

    Path plain = Files.writeString(dir.resolve("plain.txt"), "plain");
    // A file that is not an archive is sized and read as plain bytes: five for plain.
    assertEquals(5, TFileUtils.dataLength(new TFile(plain.toFile(), detector)));
    assertEquals("plain", new String(read(new TFile(plain.toFile(), detector)), StandardCharsets.UTF_8));
  }

  @Test
  void encryptedZipEntryIsRefused() throws IOException {
    Path zip = dir.resolve("encrypted.zip");
    // Written with ZipOutputStream directly because the entry must be encrypted, which needs
    // crypto parameters set before the entry is added.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
      out.setCryptoParameters(new WinZipAesParameters() {
        public byte[] getWritePassword(final String name) {
          return "password".getBytes(StandardCharsets.UTF_8);
        }

        public byte[] getReadPassword(final String name, final boolean invalid) {
          return getWritePassword(name);
        }

        public AesKeyStrength getKeyStrength(final String name) {
          return AesKeyStrength.BITS_128;
        }

        // Left empty; getKeyStrength always answers 128 bits.
        public void setKeyStrength(final String name, final AesKeyStrength keyStrength) {
        }
      });
      ZipEntry entry = new ZipEntry("secret.txt");
      entry.setEncrypted(true);
      out.putNextEntry(entry, true);
      out.write("secret".getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }

    TFile archive = new TFile(zip.toFile(), detector);
    // Listing the encrypted archive still works; only reading the entry's content must fail.
    assertArrayEquals(new String[] {"secret.txt"}, archive.list());
    IOException e = assertThrows(IOException.class, () -> read(new TFile(archive, "secret.txt")));
    assertInstanceOf(ZipCryptoException.class, e.getCause());
  }
}
