/*
 * An ASM 7.1 tree field node that passes the descriptors of its annotations and type annotations
 * through Relocation.normalizeDesc before storing them; everything else it stores as given.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.v71.AnnotationVisitor;
import zz.org.objectweb.asm.v71.Opcodes;
import zz.org.objectweb.asm.v71.TypePath;
import zz.org.objectweb.asm.v71.tree.FieldNode;

public class Asm71RelocationFieldNode
    extends FieldNode
{

  public Asm71RelocationFieldNode(final int access, final String name, final String desc, final String signature, final Object value) {
    // Fixed to the ASM7 API level; the field's own name, descriptor, signature and constant value
    // are stored without normalization.
    super(Opcodes.ASM7, access, name, desc, signature, value);
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
    return super.visitAnnotation(Relocation.normalizeDesc(desc), visible);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String desc, final boolean visible) {
    return super.visitTypeAnnotation(typeRef, typePath, Relocation.normalizeDesc(desc), visible);
  }

}
