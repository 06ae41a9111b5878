/*
 * Checks the hashes that AsmClassFactory builds from raw class-file bytes, using real classes from
 * the test classpath and small classes compiled on the fly with the system Java compiler. The
 * resulting AsmClassNode objects are compared by class, method and field hashes. These hashes are
 * equal on a re-read and differ when a method body changes. They match again once bodies are
 * stripped, and across package relocation they match only for relocation nodes. Class versions
 * past 62 and truncated buffers are refused.
 */
package com.telralix.insight.scan.hash.internal.asm;

import static com.telralix.insight.scan.hash.HashType.SHA1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiFunction;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsmClassFactoryTest
{
  // branches, a loop and a try/catch; BODY differs between the variants
  private static final String SOURCE = "PKG public class Sample extends Thread {\n"
      + "  private int count;\n"
      + "  public Sample next(String s) {\n"
      + "    try {\n"
      + "      if (s.length() > 3) { count = Integer.parseInt(s) BODY; }\n"
      + "      for (int i = 0; i < 2; i++) { count += i; }\n"
      + "    } catch (NumberFormatException e) { return null; }\n"
      + "    return count > 0 ? new Sample() : this;\n"
      + "  }\n"
      + "}\n";

  @TempDir
  Path dir;

  @Test
  void realClassFilesOfEachRangeHashTheSameWhenReadTwice() throws Exception {
    // Java 8 (ASM 6.0), Java 11 (ASM 7.1), and this class, compiled for 17 (ASM 9.0 past its own version check)
    String[] names = {"org/apache/commons/lang3/StringUtils.class", "com/zaxxer/hikari/util/FastList.class",
        AsmClassFactoryTest.class.getName().replace('.', '/') + ".class"};
    // Byte 7 of a class file is the low byte of its major version, after the four-byte magic and
    // the two-byte minor version, so the check proves each resource has the expected release.
    int[] majors = {52, 55, 61};
    for (int i = 0; i < names.length; i++) {
      byte[] bytes = resource(names[i]);
      assertEquals(majors[i], bytes[7]);
      AsmClassNode first = AsmClassFactory.newClassNode(bytes, 0, bytes.length);
      // The second node reads its own copy of the array, so equal hashes show the result depends
      // only on the bytes and not on the buffer or an earlier read.
      AsmClassNode second = AsmClassFactory.newClassNode(bytes.clone(), 0, bytes.length);
      assertTrue(first.hasBytecode());
      assertEquals(first.getClassHash(SHA1), second.getClassHash(SHA1), names[i]);
      assertEquals(first.getMethodHashes(SHA1), second.getMethodHashes(SHA1), names[i]);
      assertEquals(first.getFieldHashes(SHA1), second.getFieldHashes(SHA1), names[i]);
      assertFalse(first.getMethodHashes(SHA1).isEmpty());
    }
  }

  @Test
  void methodBodyChangeShowsUntilBodiesAreStripped() throws Exception {
    for (int release : new int[]{8, 11, 17}) {
      // Removing PKG puts Sample in the default package, and the two variants differ only in
      // adding 1 or 2 inside next.
      byte[] one = compile(SOURCE.replace("PKG", "").replace("BODY", "+ 1"), "v1", release);
      byte[] two = compile(SOURCE.replace("PKG", "").replace("BODY", "+ 2"), "v2", release);
      AsmClassNode a = AsmClassFactory.newClassNode(one, 0, one.length);
      AsmClassNode b = AsmClassFactory.newClassNode(two, 0, two.length);
      String range = "release " + release;
      assertNotEquals(a.getClassHash(SHA1), b.getClassHash(SHA1), range);
      assertNotEquals(a.getMethodHashes(SHA1), b.getMethodHashes(SHA1), range);
      // The fields are unchanged, so field hashes must match even though class and method hashes
      // differ.
      assertEquals(a.getFieldHashes(SHA1), b.getFieldHashes(SHA1), range);
      // stats: one superclass (Thread), one field, two methods
      ByteBuffer stats = ByteBuffer.wrap(a.getClassHash(SHA1).getStats());
      // ByteBuffer reads big-endian ints in order; the two methods are next and the default
      // constructor that javac adds.
      assertArrayEquals(new int[]{1, 1, 2}, new int[]{stats.getInt(), stats.getInt(), stats.getInt()}, range);

      a.stripMethodBodies();
      b.stripMethodBodies();
      // After stripping, the node reports no bytecode, and the body difference no longer reaches
      // the class or method hashes.
      assertFalse(a.hasBytecode());
      assertEquals(a.getClassHash(SHA1), b.getClassHash(SHA1), range);
      assertEquals(a.getMethodHashes(SHA1), b.getMethodHashes(SHA1), range);
    }
  }

  @Test
  void relocatedCopyHashesLikeTheOriginal() throws Exception {
    byte[] original = resource("org/apache/commons/lang3/StringUtils.class");
    // The zz copy is the same StringUtils under a prefixed package name, found on the test
    // classpath next to the original.
    byte[] shaded = resource("zz/org/apache/commons/lang3/StringUtils.class");
    assertRelocationInvariant(original, shaded, "StringUtils");
    for (int release : new int[]{11, 17}) {
      String body = SOURCE.replace("BODY", "+ 1");
      assertRelocationInvariant(compile(body.replace("PKG", "package a.b;"), "a" + release, release),
          compile(body.replace("PKG", "package c.d;"), "c" + release, release), "release " + release);
    }
  }

  private static void assertRelocationInvariant(final byte[] one, final byte[] two, final String what)
      throws Exception
  {
    // Plain nodes must tell the two apart first, so the equal relocation hashes below show the
    // package name was factored out.
    assertNotEquals(AsmClassFactory.newClassNode(one, 0, one.length).getClassHash(SHA1),
        AsmClassFactory.newClassNode(two, 0, two.length).getClassHash(SHA1), what);
    AsmClassNode a = AsmClassFactory.newRelocationClassNode(one, 0, one.length);
    AsmClassNode b = AsmClassFactory.newRelocationClassNode(two, 0, two.length);
    assertEquals(a.getClassHash(SHA1), b.getClassHash(SHA1), what);
    assertEquals(a.getMethodHashes(SHA1), b.getMethodHashes(SHA1), what);
    assertEquals(a.getFieldHashes(SHA1), b.getFieldHashes(SHA1), what);
  }

  @Test
  void refusesVersionsPast62AndTooShortBuffers() throws Exception {
    byte[] bytes = resource(AsmClassFactoryTest.class.getName().replace('.', '/') + ".class");
    // Setting the major to 63, one past 62, makes an otherwise valid class unsupported.
    bytes[7] = 63;
    for (BiFunction<byte[], Integer, AsmClassNode> factory : List.<BiFunction<byte[], Integer, AsmClassNode>>of(
        (b, l) -> AsmClassFactory.newClassNode(b, 0, l), (b, l) -> AsmClassFactory.newRelocationClassNode(b, 0, l))) {
      assertThrows(UnsupportedOperationException.class, () -> factory.apply(bytes, bytes.length));
      // Handing over only the first 8 bytes of the same array gives IllegalArgumentException
      // instead.
      assertThrows(IllegalArgumentException.class, () -> factory.apply(bytes, 8));
    }
  }

  private static byte[] resource(final String name) throws Exception {
    try (InputStream in = AsmClassFactoryTest.class.getClassLoader().getResourceAsStream(name)) {
      return in.readAllBytes();
    }
  }

  private byte[] compile(final String source, final String name, final int release) throws Exception {
    Path src = Files.createDirectories(dir.resolve(name));
    Files.writeString(src.resolve("Sample.java"), source);
    // Null streams leave compiler output on the console, a result of 0 means success, and
    // --release fixes both the class-file version and the platform API.
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "--release",
        String.valueOf(release), "-d", src.toString(), src.resolve("Sample.java").toString());
    assertEquals(0, rc);
    // Walking the output folder finds Sample.class whether or not a package declaration put it in
    // subfolders.
    try (var classes = Files.walk(src)) {
      return Files.readAllBytes(classes.filter(p -> p.toString().endsWith("Sample.class")).findFirst().get());
    }
  }
}
