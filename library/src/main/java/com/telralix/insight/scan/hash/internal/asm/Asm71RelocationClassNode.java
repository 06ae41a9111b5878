/*
 * Builds an ASM 7.1 class tree in which class, descriptor and signature names are passed through
 * Relocation before storage. The overrides handle header, outer and inner classes, annotations,
 * fields, methods and module. Fields, methods and the module are built as Asm71Relocation node
 * types and attached by hand in place of the plain tree nodes. Simple names such as a method's or
 * inner class's own name stay as visited.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.v71.AnnotationVisitor;
import zz.org.objectweb.asm.v71.FieldVisitor;
import zz.org.objectweb.asm.v71.MethodVisitor;
import zz.org.objectweb.asm.v71.ModuleVisitor;
import zz.org.objectweb.asm.v71.Opcodes;
import zz.org.objectweb.asm.v71.TypePath;
import zz.org.objectweb.asm.v71.tree.ClassNode;

/**
 * Used to recalculate names found within discovered classes.
 */
public class Asm71RelocationClassNode
    extends ClassNode
{

  /**
   * Fixes the ASM API level to ASM7 for the whole tree built from this node.
   */
  public Asm71RelocationClassNode() {
    super(Opcodes.ASM7);
  }

  @Override
  public void visit(
      int version,
      int access,
      String name,
      String signature,
      String superName,
      String[] interfaces
  )
  {
    // The generic signature goes through normalizeDesc, like a descriptor, while the class, super
    // and interface names use the internal-name forms.
    super.visit(
        version,
        access,
        Relocation.normalizeName(name),
        Relocation.normalizeDesc(signature),
        Relocation.normalizeName(superName),
        Relocation.normalizeNames(interfaces)
    );
  }

  @Override
  public void visitOuterClass(
      String owner,
      String name,
      String desc
  )
  {
    // Only the owner and descriptor are rewritten; name is the enclosing method's simple name,
    // which holds no package.
    super.visitOuterClass(Relocation.normalizeName(owner), name, Relocation.normalizeDesc(desc));
  }

  @Override
  public AnnotationVisitor visitAnnotation(
      String desc,
      boolean visible
  )
  {
    return super.visitAnnotation(Relocation.normalizeDesc(desc), visible);
  }

  @Override
  public void visitInnerClass(
      String name,
      String outerName,
      String innerName,
      int access
  )
  {
    // innerName is the simple source name of the inner class, so it stays as visited.
    super.visitInnerClass(Relocation.normalizeName(name), Relocation.normalizeName(outerName), innerName, access);
  }

  @Override
  public FieldVisitor visitField(
      int access,
      String name,
      String desc,
      String signature,
      Object value
  )
  {
    // Rewrite descriptor and signature
    Asm71RelocationFieldNode fieldNode =
        new Asm71RelocationFieldNode(access, name, Relocation.normalizeDesc(desc), Relocation.normalizeDesc(signature), value);
    // The field node must be added to fields here because super.visitField is not called; without
    // it the field would be missing from the tree.
    fields.add(fieldNode);
    return fieldNode;
  }

  @Override
  public MethodVisitor visitMethod(
      int access,
      String name,
      String desc,
      String signature,
      String[] exceptions
  )
  {
    // Thrown exception types are internal names and use normalizeNames, while descriptor and
    // signature use normalizeDesc.
    final Asm71RelocationMethodNode mn =
        new Asm71RelocationMethodNode(access, name, Relocation.normalizeDesc(desc), Relocation.normalizeDesc(signature), Relocation.normalizeNames(exceptions));
    methods.add(mn);
    return mn;
  }

  @Override
  public ModuleVisitor visitModule(final String name, final int access, final String version) {
    // Assigning module directly replaces the plain ModuleNode that super.visitModule would create,
    // so module callbacks reach the relocating node.
    module = new Asm71RelocationModuleNode(name, access, version);
    return module;
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
    return super.visitTypeAnnotation(typeRef, typePath, Relocation.normalizeDesc(descriptor), visible);
  }
}
