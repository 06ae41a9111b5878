/*
 * Collects a class's header, members, inner and outer class, module, annotations and permitted
 * subclasses into one ClassData as ASM 9.0 walks the class, then digests it. Each callback builds
 * a data object and adds it to the shared classData. For members with content of their own, the
 * object returned by the add goes to a nested Asm90 visitor that fills it in. Asm90ClassNode runs
 * one of these per class, field or method and calls digest after accept returns. Source,
 * non-standard attributes and nest data are ignored.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.security.NoSuchAlgorithmException;

import zz.org.objectweb.asm.AnnotationVisitor;
import zz.org.objectweb.asm.Attribute;
import zz.org.objectweb.asm.ClassVisitor;
import zz.org.objectweb.asm.FieldVisitor;
import zz.org.objectweb.asm.MethodVisitor;
import zz.org.objectweb.asm.ModuleVisitor;
import zz.org.objectweb.asm.TypePath;

/**
 * ASM 9.0 {@link ClassVisitor} that extracts the content of a class file into a {@link ClassData}
 * structure and computes a digest.
 */
public class Asm90ClassVisitor
    extends ClassVisitor
{
  /**
   * One ClassData per visitor; Asm90ClassNode makes a new visitor for each hash so entries never
   * mix.
   */
  private final ClassData classData = new ClassData();

  Asm90ClassVisitor(final int api) {
    super(api);
  }

  @Override
  public void visit(final int version, final int access, final String name, final String signature, final String superName,
                    final String[] interfaces)
  {
    // The version is not stored, so it cannot change the digest.
    classData.setHeader(new ClassHeaderData(access, name, signature, superName, interfaces));
  }

  @Override
  public FieldVisitor visitField(final int access, final String name, final String descriptor, final String signature, final Object value) {
    return new Asm90FieldVisitor(api, classData.addField(new FieldData(access, name, descriptor, signature, value)));
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature,
                                   final String[] exceptions)
  {
    // The method's position is the count already added, so the first visited method gets 0; when a
    // single MethodNode is walked it is always 0.
    return new Asm90MethodVisitor(api, classData.addMethod(new MethodData(access, name, descriptor, signature, classData.methods.size(), exceptions)));
  }

  @Override
  public void visitInnerClass(final String name, final String outerName, final String innerName, final int access) {
    // Inner classes are numbered by how many were added before, starting at 0.
    classData.addInnerClass(new InnerClassData(name, outerName, innerName, access, classData.innerClasses.size()));
  }

  @Override
  public ModuleVisitor visitModule(final String name, final int access, final String version) {
    return new Asm90ModuleVisitor(api, classData.setModule(new ModuleData(name, access, version)));
  }

  @Override
  public void visitOuterClass(final String owner, final String name, final String descriptor) {
    classData.setOuterClass(new OuterClassData(owner, name, descriptor));
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
    return new Asm90AnnotationVisitor(api, classData.addAnnotation(new FieldMethodAnnotationData(descriptor, visible)));
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String descriptor, final boolean visible) {
    return new Asm90AnnotationVisitor(api, classData.addTypeAnnotation(new TypeAnnotationData(typeRef, typePath, descriptor, visible)));
  }


  /** Source information is not part of the digest. */
  @Override
  public void visitSource(String source, String debug) {}

  /** Non-standard attributes are not part of the digest. */
  @Override
  public void visitAttribute(final Attribute attribute) {}

  /** Nest host is not part of the digest. */
  @Override
  public void visitNestHost(final String nestHost) {}

  /** Nest members are not part of the digest. */
  @Override
  public void visitNestMember(final String nestMember) {}

  @Override
  public void visitPermittedSubclass(final String permittedSubclass) {
    // Permitted subclass names pass through Relocation.normalizeName before being stored, unlike
    // the other names this visitor records.
    classData.addPermittedSubclass(Relocation.normalizeName(permittedSubclass));
  }

  /**
   * A fresh ClassFileDigest is built on each call and filled from classData.
   */
  public byte[] digest() throws NoSuchAlgorithmException {
    ClassFileDigest digester = new ClassFileDigest();
    classData.digest(digester);
    return digester.digest();
  }
}
