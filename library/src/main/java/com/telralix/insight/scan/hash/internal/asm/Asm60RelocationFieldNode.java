/*
 * A field tree node for the ASM 6 API whose annotations and type annotations are recorded with
 * their descriptors passed through Relocation.normalizeDesc; the constructor hands name,
 * descriptor, signature and constant value to FieldNode as given.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.v60.AnnotationVisitor;
import zz.org.objectweb.asm.v60.Opcodes;
import zz.org.objectweb.asm.v60.TypePath;
import zz.org.objectweb.asm.v60.tree.FieldNode;

public class Asm60RelocationFieldNode
    extends FieldNode
{

  public Asm60RelocationFieldNode(final int access, final String name, final String desc, final String signature, final Object value) {
    super(Opcodes.ASM6, access, name, desc, signature, value);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    // Only the descriptor is replaced; visibility and the visitor FieldNode returns are kept.
    return super.visitAnnotation(Relocation.normalizeDesc(desc), visible);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return super.visitTypeAnnotation(typeRef, typePath, Relocation.normalizeDesc(desc), visible);
  }

}
