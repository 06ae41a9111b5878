/*
 * Wraps an ASM 6.0 tree ClassNode, normalizes it in the constructor, and then computes SHA-1
 * hashes of the whole class, of each method and of each field by re-serializing nodes through a
 * fresh ClassWriter. The constructor changes the wrapped node in place, and stripMethodBodies and
 * stripMembers change it further, so every hash reflects whichever strip calls ran before it.
 * Class hashes carry a stats payload of supertype, field, method and instruction counts, method
 * hashes carry their instruction count, and field hashes carry no stats. The HashType only labels
 * the result; the digest algorithm is fixed to SHA-1.
 */
package com.telralix.insight.scan.hash.internal.asm;

import com.telralix.insight.scan.hash.Hash;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.internal.JavaClassDigestStats;
import com.telralix.insight.scan.hash.internal.JavaMethodDigestStats;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import zz.org.objectweb.asm.v60.Asm4StyleClassWriter;
import zz.org.objectweb.asm.v60.ClassWriter;
import zz.org.objectweb.asm.v60.Opcodes;
import zz.org.objectweb.asm.v60.tree.ClassNode;
import zz.org.objectweb.asm.v60.tree.FieldNode;
import zz.org.objectweb.asm.v60.tree.InnerClassNode;
import zz.org.objectweb.asm.v60.tree.InsnList;
import zz.org.objectweb.asm.v60.tree.MethodNode;

/**
 * ASM 6.0 implementation of {@link AsmClassNode}, based on {@link ClassNode}.
 */
public class Asm60ClassNode
    extends AsmClassNode
{

  /**
   * Shared mutable state: the constructor's normalization and the strip methods rewrite it, and
   * every hash method reads its current contents.
   */
  final ClassNode classNode;

  Asm60ClassNode(final ClassNode classNode) {
    this.classNode = classNode;
    // Normalization runs before any other method can be called, so every hash is computed from the
    // normalized node.
    normalizeBytecode();
  }

  @Override
  public boolean hasBytecode() {
    // is there at least one method with instructions
    if (classNode.methods == null || classNode.methods.isEmpty()) {
      return false;
    }
    // Returns at the first method whose instruction list has a first element; methods with empty
    // lists, as left by stripMethodBodies, do not count.
    for (MethodNode m : classNode.methods) {
      if (m.instructions != null && m.instructions.getFirst() != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void stripMethodBodies() {
    if (classNode.methods != null) {
      List<MethodNode> filtered = new ArrayList<MethodNode>();
      for (MethodNode method : classNode.methods) {
        // drop bridge methods
        if ((method.access & Opcodes.ACC_BRIDGE) == 0) {
          method.instructions = new InsnList();
          method.tryCatchBlocks = new ArrayList<>();
          method.localVariables = new ArrayList<>();
          filtered.add(method);
        }
      }
      // The filtered list replaces the old one and keeps the original method order.
      classNode.methods = filtered;
    }
  }

  @Override
  public void stripMembers() {
    // These empty lists cannot be modified, which is harmless because normalizeBytecode, the only
    // code here that removes elements, has already run.
    classNode.methods = Collections.emptyList(); // NOSONAR
    classNode.fields = Collections.emptyList(); // NOSONAR
  }

  @Override
  public Hash getClassHash(final HashType hashType) throws NoSuchAlgorithmException {
    final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    ClassWriter cw = newClassWriter();
    classNode.accept(cw);
    sha1.update(cw.toByteArray());

    // Stats are taken from the node as it is now, so after stripMethodBodies the instruction total
    // is zero.
    final JavaClassDigestStats stats = getClassStats();
    return new Hash(hashType, sha1.digest(), stats.toByteArray());
  }

  @Override
  public Set<Hash> getMethodHashes(final HashType hashType) throws NoSuchAlgorithmException {
    final Set<Hash> hashes = new LinkedHashSet<Hash>();
    for (final MethodNode mn : classNode.methods) {
      hashes.add(toHash(mn, hashType));
    }
    return hashes;
  }

  @Override
  public Set<Hash> getFieldHashes(final HashType hashType) throws NoSuchAlgorithmException {
    final Set<Hash> hashes = new LinkedHashSet<Hash>();
    for (final FieldNode fn : classNode.fields) {
      hashes.add(toHash(fn, hashType));
    }
    return hashes;
  }

  /**
   * @param fn The field to evaluate
   * @return The Hash
   */
  private Hash toHash(final FieldNode fn, final HashType hashType) throws NoSuchAlgorithmException {
    final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    ClassWriter cw = newClassWriter();
    // Each field is written through its own new writer, so its digest covers only that field's
    // visit calls and none of the neighbouring members.
    fn.accept(cw);
    sha1.update(cw.toByteArray());
    return new Hash(hashType, sha1.digest(), null);
  }

  private ClassWriter newClassWriter() {
    return new Asm4StyleClassWriter(0);
  }

  /**
   * @param mn The method to evaluate
   * @return The Hash
   */
  private Hash toHash(final MethodNode mn, final HashType hashType) throws NoSuchAlgorithmException {
    final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    ClassWriter cw = newClassWriter();
    mn.accept(cw);
    sha1.update(cw.toByteArray());
    // Uses the instruction count after any stripping; a stripped method records zero.
    byte[] stats = JavaMethodDigestStats.asByteArray(mn.instructions.size());
    return new Hash(hashType, sha1.digest(), stats);
  }

  private void normalizeBytecode() {
    /*
     * Normalization: drop details that may differ between otherwise
     * equivalent classes before hashing
     */
    if (isSynthetic(classNode.access)) {
      // Clearing outerClass here also means the later inner-class constructor step skips synthetic
      // classes.
      classNode.access = normalizeClassAccess(classNode.access);
      classNode.outerClass = null;
    }

    // Zeroing the version lets classes compiled for different class-file targets produce the same
    // class hash.
    classNode.version = 0;

    // order inner classes by name
    if (classNode.innerClasses != null) {
      ArrayList<InnerClassNode> sorted = new ArrayList<InnerClassNode>(classNode.innerClasses);
      Collections.sort(sorted, new Comparator<InnerClassNode>()
      {
        @Override
        public int compare(final InnerClassNode o1, final InnerClassNode o2) {
          // Sorting by name makes the hash independent of the attribute order; for example [A$2,
          // A$1] becomes [A$1, A$2].
          return o1.name.compareTo(o2.name);
        }
      });
      classNode.innerClasses = sorted;

      for (InnerClassNode innerClass : classNode.innerClasses) {
        innerClass.access = normalizeClassAccess(innerClass.access);
      }
    }

    // ignore the final flag of values() methods in enum classes
    if ((classNode.access & Opcodes.ACC_ENUM) != 0 && classNode.methods != null) {
      for (MethodNode method : classNode.methods) {
        if ("values".equals(method.name)) {
          // The AND with the complement clears only ACC_FINAL; for example access 0x0019 becomes
          // 0x0009 and the other flags are kept.
          method.access &= ~Opcodes.ACC_FINAL;
        }
      }
    }

    // Strip out the exceptions for inner class constructors
    if (classNode.outerClass != null && classNode.methods != null) {
      for (MethodNode method : classNode.methods) {
        if ("<init>".equals(method.name)) {
          // The throws list of every constructor is emptied, and only when the class still has an
          // outer class.
          method.exceptions = new ArrayList<String>();
        }
      }
    }

    if (classNode.fields != null && !classNode.fields.isEmpty()) {
      Iterator<FieldNode> iterFields = classNode.fields.iterator();
      while (iterFields.hasNext()) {
        final FieldNode field = iterFields.next();
        if (isSyntheticFieldOrMethod(field.access)) {
          // Iterator.remove needs the list to be mutable, which holds because this runs in the
          // constructor before stripMembers can install immutable lists.
          iterFields.remove();
        }
      }
    }

    if (classNode.methods != null && !classNode.methods.isEmpty()) {
      Iterator<MethodNode> iterMethods = classNode.methods.iterator();
      while (iterMethods.hasNext()) {
        final MethodNode method = iterMethods.next();
        if (isSyntheticFieldOrMethod(method.access)) {
          iterMethods.remove();
        }
      }
    }
  }

  private JavaClassDigestStats getClassStats() {
    // Counts the superclass plus the interfaces: extending a class other than Object with two
    // interfaces gives 3, and extending Object with one interface gives 1.
    int superclasses = (hasSuperclass() ? 1 : 0) + size(classNode.interfaces);
    int fields = size(classNode.fields);
    int methods = size(classNode.methods);
    int instructions = 0;
    if (classNode.methods != null) {
      for (MethodNode m : classNode.methods) {
        if (m.instructions != null) {
          instructions += m.instructions.size();
        }
      }
    }
    return new JavaClassDigestStats(superclasses, fields, methods, instructions);
  }

  private boolean hasSuperclass() {
    // Both a null superName and java/lang/Object count as having no superclass.
    return (classNode.superName != null) && !"java/lang/Object".equals(classNode.superName);
  }
}
