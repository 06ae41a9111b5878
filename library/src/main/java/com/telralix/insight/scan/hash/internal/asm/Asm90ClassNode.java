/*
 * Wraps an ASM 9.0 ClassNode and derives hashes for the whole class, each method and each field.
 * The constructor first normalizes the tree in place, so every later hash and strip sees the
 * normalized form. Each hash walks the tree, or one member of it, with a fresh Asm90ClassVisitor
 * and takes that visitor's digest. Class hashes also carry counts of supertypes, fields, methods
 * and instructions, and method hashes carry the instruction count. stripMethodBodies and
 * stripMembers change the wrapped tree, so hashes taken after them reflect the smaller class.
 */
package com.telralix.insight.scan.hash.internal.asm;

import com.telralix.insight.scan.hash.Hash;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.internal.JavaClassDigestStats;
import com.telralix.insight.scan.hash.internal.JavaMethodDigestStats;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import zz.org.objectweb.asm.Opcodes;
import zz.org.objectweb.asm.tree.ClassNode;
import zz.org.objectweb.asm.tree.FieldNode;
import zz.org.objectweb.asm.tree.InnerClassNode;
import zz.org.objectweb.asm.tree.InsnList;
import zz.org.objectweb.asm.tree.MethodNode;

/**
 * A bytecode specific {@link AsmClassNode} using ASM 9.0.
 */
public class Asm90ClassNode
    extends AsmClassNode
{

  /**
   * The tree is modified in place by normalizeBytecode and by both strip methods.
   */
  final ClassNode classNode;

  /**
   * ASM API level handed to every Asm90ClassVisitor this node creates.
   */
  private final int api;

  Asm90ClassNode(final int api, final ClassNode classNode) {
    this.classNode = classNode;
    this.api = api;
    // Runs before anything else can read the tree, so synthetic members never reach a hash or a
    // count.
    normalizeBytecode();
  }

  @Override
  public boolean hasBytecode() {
    // A class with only abstract or native methods has methods but no first instruction in any of
    // them, so it reports false too.
    if (classNode.methods == null || classNode.methods.isEmpty()) {
      return false; // no methods, no bytecode
    } else {
      for (final MethodNode m : classNode.methods) {
        if (m.instructions != null && m.instructions.getFirst() != null) {
          return true;
        }
      }
      return false; // no method with bytecode
    }
  }

  @Override
  public Hash getClassHash(final HashType hashType) throws NoSuchAlgorithmException {
    Asm90ClassVisitor cv = new Asm90ClassVisitor(api);
    // Class-level hashes walk the whole normalized tree, including every field and method.
    classNode.accept(cv);

    JavaClassDigestStats stats = getClassStats();

    return new Hash(hashType, cv.digest(), stats.toByteArray());
  }

  @Override
  public Set<Hash> getMethodHashes(final HashType hashType) throws NoSuchAlgorithmException {
    Set<Hash> hashes = new LinkedHashSet<>();
    // LinkedHashSet keeps method order, and two methods whose Hash objects are equal appear once.
    for (MethodNode mn : classNode.methods) {
      hashes.add(toHash(mn, hashType));
    }
    return hashes;
  }

  @Override
  public Set<Hash> getFieldHashes(final HashType hashType) throws NoSuchAlgorithmException {
    Set<Hash> hashes = new LinkedHashSet<>();
    for (FieldNode fn : classNode.fields) {
      hashes.add(toHash(fn, hashType));
    }
    return hashes;
  }

  @Override
  public void stripMethodBodies() {
    if (classNode.methods != null) {
      List<MethodNode> filtered = new ArrayList<>();
      for (MethodNode method : classNode.methods) {
        // strip bodies and drop bridge methods
        if ((method.access & Opcodes.ACC_BRIDGE) == 0) {
          method.instructions = new InsnList();
          method.tryCatchBlocks = new ArrayList<>();
          method.localVariables = new ArrayList<>();
          method.visibleLocalVariableAnnotations = new ArrayList<>();
          method.invisibleLocalVariableAnnotations = new ArrayList<>();
          // Zeroing the maxima matches the empty instruction list, so a stripped method counts 0
          // instructions in the stats.
          method.maxLocals = 0;
          method.maxStack = 0;
          filtered.add(method);
        }
      }
      classNode.methods = filtered;
    }
  }

  @Override
  public void stripMembers() {
    // Replaces the lists with immutable empty ones, so a later strip would only iterate an empty
    // list.
    classNode.methods = Collections.emptyList();
    classNode.fields = Collections.emptyList();
  }

  private Hash toHash(final FieldNode fn, final HashType hashType) throws NoSuchAlgorithmException {
    Asm90ClassVisitor cv = new Asm90ClassVisitor(api);
    // FieldNode.accept with a class visitor reports just this field through visitField, so the
    // ClassData holds one field and no header.
    fn.accept(cv);
    return new Hash(hashType, cv.digest(), null);
  }

  private Hash toHash(final MethodNode mn, final HashType hashType) throws NoSuchAlgorithmException {
    Asm90ClassVisitor cv = new Asm90ClassVisitor(api);
    mn.accept(cv);
    // The method hash carries this method's instruction count, which is 0 after stripMethodBodies.
    byte[] stats = JavaMethodDigestStats.asByteArray(mn.instructions.size());
    return new Hash(hashType, cv.digest(), stats);
  }

  /**
   * Normalize the following aspects within the .class file:
   *    - access bits and outer class of synthetic classes
   *    - bytecode version
   *    - synthetic inner class attributes
   *    - final bit of enum values() methods
   *    - declared exceptions of inner class constructors
   *    - synthetic fields & methods
   */
  private void normalizeBytecode() {
    // normalize access of synthetic classes and drop their outer class
    if (isSynthetic(classNode.access)) {
      // Access is rewritten through normalizeClassAccess, and the outer class is cleared only for
      // synthetic classes.
      classNode.access = normalizeClassAccess(classNode.access);
      classNode.outerClass = null;
    }
    // With the version fixed at 0, the same class compiled for different class-file versions
    // normalizes alike.
    classNode.version = 0; // normalize by setting constant bytecode version (0)
    // filter out synthetic inner classes
    if (classNode.innerClasses != null) {
      Iterator<InnerClassNode> iterInnerClasses = classNode.innerClasses.iterator();
      while (iterInnerClasses.hasNext()) {
        InnerClassNode innerClassNode = iterInnerClasses.next();
        if (isSynthetic(innerClassNode.access)) {
          // Removing through the iterator deletes entries from the list while it is being walked.
          iterInnerClasses.remove();
        }
      }
    }

    // enum classes: clear the final bit of values() methods
    if ((classNode.access & Opcodes.ACC_ENUM) != 0) {
      if (classNode.methods != null) {
        for (final MethodNode method : classNode.methods) {
          if ("values".equals(method.name)) {
            // Only the final bit is cleared, and only on enum classes; the rest of the access
            // flags of values() stay as they are.
            method.access &= ~Opcodes.ACC_FINAL;
          }
        }
      }
    }
    // normalize inner class constructors by setting empty exception classes
    if (classNode.outerClass != null) {
      if (classNode.methods != null) {
        for (final MethodNode method : classNode.methods) {
          if ("<init>".equals(method.name)) {
            // Every constructor of a class with an outer class gets an empty exception list, so
            // constructors differing only in declared throws hash alike.
            method.exceptions = new ArrayList<>();
          }
        }
      }
    }

    // filter out synthetic fields
    if (classNode.fields != null && !classNode.fields.isEmpty()) {
      Iterator<FieldNode> iterFields = classNode.fields.iterator();
      while (iterFields.hasNext()) {
        FieldNode field = iterFields.next();
        if (isSynthetic(field.access)) {
          iterFields.remove();
        }
      }
    }

    // filter out synthetic methods
    if (classNode.methods != null && !classNode.methods.isEmpty()) {
      Iterator<MethodNode> iterMethods = classNode.methods.iterator();
      while (iterMethods.hasNext()) {
        MethodNode method = iterMethods.next();
        if (isSynthetic(method.access)) {
          iterMethods.remove();
        }
      }
    }
  }


  private JavaClassDigestStats getClassStats() {
    // A class extending Foo and implementing two interfaces counts 3; one extending Object with
    // one interface counts 1.
    int superclasses = (hasSuperclass() ? 1 : 0) + size(classNode.interfaces);
    int fields = size(classNode.fields);
    int methods = size(classNode.methods);
    int instructions = 0;
    // Instructions are summed over the methods left after normalizing or stripping, skipping any
    // method whose list is null.
    if (classNode.methods != null) {
      for (final MethodNode m : classNode.methods) {
        if (m.instructions != null) {
          instructions += m.instructions.size();
        }
      }
    }
    return new JavaClassDigestStats(superclasses, fields, methods, instructions);
  }

  private boolean hasSuperclass() {
    // Object as a superclass is not counted, so every class that declares no other superclass
    // counts 0 here.
    return classNode.superName != null && !"java/lang/Object".equals(classNode.superName);
  }
}
