package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.v60.AnnotationVisitor;
import zz.org.objectweb.asm.v60.Opcodes;
import zz.org.objectweb.asm.v60.tree.FieldNode;

public class Asm60RelocationFieldNode
    extends FieldNode
{

  public Asm60RelocationFieldNode(final int access, final String name, final String desc, final String signature, final Object value) {
    super(Opcodes.ASM6, access, name, desc, signature, value);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return super.visitAnnotation(Relocation.normalizeDesc(desc), visible);
  }

}
