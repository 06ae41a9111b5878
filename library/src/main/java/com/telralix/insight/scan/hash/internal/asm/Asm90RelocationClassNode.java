/*
 * Builds an ASM 9 class tree in which class names, descriptors and signatures are passed through
 * Relocation before they are stored. Each visit method rewrites its name and descriptor arguments
 * and then hands them to the ClassNode logic. Fields, methods and the module get relocation-aware
 * child nodes, so the visits nested under them are rewritten in those child nodes.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.AnnotationVisitor;
import zz.org.objectweb.asm.FieldVisitor;
import zz.org.objectweb.asm.MethodVisitor;
import zz.org.objectweb.asm.ModuleVisitor;
import zz.org.objectweb.asm.Opcodes;
import zz.org.objectweb.asm.TypePath;
import zz.org.objectweb.asm.tree.ClassNode;

/**
 * Class node that normalizes relocated class names and descriptors while visiting.
 */
public class Asm90RelocationClassNode
    extends ClassNode
{
  /**
   * ASM requires a ClassNode subclass to pass an API level explicitly, because ClassNode's
   * no-argument constructor throws for subclasses.
   */
  public Asm90RelocationClassNode() {
    super(Opcodes.ASM9);
  }

  @Override
  public void visit(final int version, final int access, final String name, final String signature,
                    final String superName, final String[] interfaces)
  {
    // The class name, superclass and interfaces use name normalization, and the generic signature
    // goes through descriptor normalization. The version and access flags pass through unchanged.
    super.visit(version, access,
            Relocation.normalizeName(name),
            Relocation.normalizeDesc(signature),
            Relocation.normalizeName(superName),
            Relocation.normalizeNames(interfaces));
  }

  @Override
  public void visitOuterClass(final String owner, final String name, final String desc) {
    // Only the owner and the method descriptor are rewritten. The enclosing method's simple name
    // is kept as read.
    super.visitOuterClass(Relocation.normalizeName(owner), name, Relocation.normalizeDesc(desc));
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
    return super.visitAnnotation(Relocation.normalizeDesc(desc), visible);
  }


  @Override
  public void visitInnerClass(final String name, final String outerName, final String innerName, final int access) {
    // The simple innerName is not a qualified class name, so it is stored as given.
    super.visitInnerClass(Relocation.normalizeName(name),
            Relocation.normalizeName(outerName),
            innerName, access);
  }

  @Override
  public FieldVisitor visitField(
          final int access,
          final String name,
          final String desc,
          final String signature,
          final Object value) {
    // The base visitField is bypassed so that the returned visitor is a relocation field node.
    // Because super is not called, the node has to be added to fields by hand, or the field would
    // be missing from the tree.
    Asm90RelocationFieldNode fieldNode = new Asm90RelocationFieldNode(access, name,
            Relocation.normalizeDesc(desc),
            Relocation.normalizeDesc(signature),
            value);
    fields.add(fieldNode);
    return fieldNode;
  }

  @Override
  public MethodVisitor visitMethod(
          final int access,
          final String name,
          final String desc,
          final String signature,
          final String[] exceptions) {
    // As with fields, the base method is bypassed. Declared exception types are normalized as
    // internal names.
    Asm90RelocationMethodNode mn = new Asm90RelocationMethodNode(access, name,
            Relocation.normalizeDesc(desc),
            Relocation.normalizeDesc(signature),
            Relocation.normalizeNames(exceptions));
    methods.add(mn);
    return mn;
  }

  @Override
  public ModuleVisitor visitModule(
          final String name,
          final int access,
          final String version) {
    // The module name is normalized inside the module node's constructor, so it is passed in raw
    // here.
    module = new Asm90RelocationModuleNode(name, access, version);
    return module;
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(
          final int typeRef,
          final TypePath typePath,
          final String descriptor,
          final boolean visible) {
    // Only the descriptor is rewritten. The type reference and type path stay as they are.
    return super.visitTypeAnnotation(typeRef, typePath, Relocation.normalizeDesc(descriptor), visible);
  }
}
