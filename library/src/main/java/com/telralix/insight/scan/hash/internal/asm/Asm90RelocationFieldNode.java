/*
 * The same relocation field node as the ASM 6 one, built on the unversioned ASM package with the
 * ASM9 API: annotation and type annotation descriptors go through Relocation.normalizeDesc before
 * FieldNode stores them.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.AnnotationVisitor;
import zz.org.objectweb.asm.Opcodes;
import zz.org.objectweb.asm.TypePath;
import zz.org.objectweb.asm.tree.FieldNode;

public class Asm90RelocationFieldNode
    extends FieldNode
{

  public Asm90RelocationFieldNode(final int access, final String name, final String desc, final String signature, final Object value) {
    super(Opcodes.ASM9, access, name, desc, signature, value);
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
    return super.visitAnnotation(Relocation.normalizeDesc(desc), visible);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String desc, final boolean visible) {
    // The type reference and type path are passed unchanged; only the descriptor is normalized.
    return super.visitTypeAnnotation(typeRef, typePath, Relocation.normalizeDesc(desc), visible);
  }

}
