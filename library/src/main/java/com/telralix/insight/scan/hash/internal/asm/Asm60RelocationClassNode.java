/*
 * Builds an ASM 6.0 class tree in which the class names and descriptors passed to the overridden
 * class-level callbacks are first rewritten by Relocation. Fields, methods and the module are
 * created as the relocating node subclasses, so normalization continues into their own callbacks.
 * Each field or method node is added to the inherited fields or methods list, and the module node
 * is stored in the inherited module field. Simple identifiers such as member names and inner
 * simple names are left as given.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.v60.AnnotationVisitor;
import zz.org.objectweb.asm.v60.FieldVisitor;
import zz.org.objectweb.asm.v60.MethodVisitor;
import zz.org.objectweb.asm.v60.ModuleVisitor;
import zz.org.objectweb.asm.v60.Opcodes;
import zz.org.objectweb.asm.v60.tree.ClassNode;

/**
 * ASM 6.0 {@link ClassNode} that applies {@link Relocation} normalization to the visited names and descriptors.
 */
public class Asm60RelocationClassNode
    extends ClassNode
{

  public Asm60RelocationClassNode() {
    super(Opcodes.ASM6);
  }

  @Override
  public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
    // The generic signature goes through normalizeDesc like a descriptor, and the interface array
    // goes through normalizeNames as a whole.
    super.visit(version,
        access,
        Relocation.normalizeName(name),
        Relocation.normalizeDesc(signature),
        Relocation.normalizeName(superName),
        Relocation.normalizeNames(interfaces));
  }

  @Override
  public void visitOuterClass(String owner, String name, String desc) {
    // Here name is the enclosing method's name, not a class, so only the owner and the method
    // descriptor are rewritten.
    super.visitOuterClass(
        Relocation.normalizeName(owner),
        name,
        Relocation.normalizeDesc(desc));
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return super.visitAnnotation(Relocation.normalizeDesc(desc), visible);
  }

  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    super.visitInnerClass(
        Relocation.normalizeName(name),
        Relocation.normalizeName(outerName),
        innerName,
        access);
  }

  @Override
  public FieldVisitor visitField(final int access, final String name, final String desc, final String signature, final Object value) {
    // The base visitField is not called, so the node must be added to fields here or the field
    // would be missing from the tree; returning it lets the reader feed the field's annotations
    // and attributes straight into it.
    Asm60RelocationFieldNode fieldNode = new Asm60RelocationFieldNode(access, name, Relocation.normalizeDesc(desc), Relocation.normalizeDesc(signature), value);
    fields.add(fieldNode);
    return fieldNode;
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
    // Exceptions are internal class names, so they use normalizeNames rather than normalizeDesc;
    // the node itself then normalizes everything visited inside the method body.
    Asm60RelocationMethodNode mn = new Asm60RelocationMethodNode(access, name, Relocation.normalizeDesc(desc), Relocation.normalizeDesc(signature), Relocation.normalizeNames(exceptions));
    methods.add(mn);
    return mn;
  }

  @Override
  public ModuleVisitor visitModule(final String name, final int access, final String version) {
    // Assigning the inherited module field directly puts the relocating module node into the tree
    // in place of the one the base class would create.
    module = new Asm60RelocationModuleNode(name, access, version);
    return module;
  }

}
