/*
 * Builds an ASM 9 tree MethodNode in which the type names, descriptors, signatures, handles and
 * Type constants passed to the overridden visits are first rewritten by the Relocation helpers.
 * Each override normalizes its own arguments and then lets MethodNode store the instruction or
 * annotation as usual, so member names, opcodes, labels and other constants stay as given. Visits
 * not overridden here, such as the annotation default, are stored unchanged.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.AnnotationVisitor;
import zz.org.objectweb.asm.Handle;
import zz.org.objectweb.asm.Label;
import zz.org.objectweb.asm.Opcodes;
import zz.org.objectweb.asm.Type;
import zz.org.objectweb.asm.TypePath;
import zz.org.objectweb.asm.tree.MethodNode;

public class Asm90RelocationMethodNode
    extends MethodNode
{

  public Asm90RelocationMethodNode(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
    // Uses the ASM9 API level; the method's own name, descriptor, signature and exceptions are
    // stored as passed, without normalization.
    super(Opcodes.ASM9, access, name, desc, signature, exceptions);
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
    return super.visitAnnotation(Relocation.normalizeDesc(desc), visible);
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String desc, final boolean visible) {
    return super.visitTypeAnnotation(typeRef, typePath, Relocation.normalizeDesc(desc), visible);
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(final int parameter, final String desc, final boolean visible) {
    return super.visitParameterAnnotation(parameter, Relocation.normalizeDesc(desc), visible);
  }

  @Override
  public void visitFieldInsn(final int opcode, final String owner, final String name, final String desc) {
    // Owner is an internal name, so it goes through normalizeName, while the descriptor goes
    // through normalizeDesc; the field name is kept.
    super.visitFieldInsn(opcode, Relocation.normalizeName(owner), name, Relocation.normalizeDesc(desc));
  }

  @Override
  public void visitInvokeDynamicInsn(final String name, final String desc, final Handle bsm, final Object... bsmArgs) {
    // Stays null when no bootstrap arguments were given, and is then passed on as null.
    Object[] normalizedBsmArgs = null;

    if (bsmArgs != null) {
      // A new array is filled instead of changing the caller's array, with one entry for each
      // argument in the same position.
      normalizedBsmArgs = new Object[bsmArgs.length];

      for (int iBsmArg = 0; iBsmArg < bsmArgs.length; iBsmArg++) {
        if (bsmArgs[iBsmArg] instanceof Handle) {
          normalizedBsmArgs[iBsmArg] = Relocation.normalizeHandle((Handle) bsmArgs[iBsmArg]);
        }
        else if (bsmArgs[iBsmArg] instanceof Type) {
          normalizedBsmArgs[iBsmArg] = Relocation.normalizeType((Type) bsmArgs[iBsmArg]);
        }
        else {
          // Other bootstrap constants, such as strings and numbers, are kept as they are.
          normalizedBsmArgs[iBsmArg] = bsmArgs[iBsmArg];
        }
      }
    }

    // The call-site name is kept; the descriptor and the bootstrap handle are normalized as well.
    super.visitInvokeDynamicInsn(
        name,
        Relocation.normalizeDesc(desc),
        Relocation.normalizeHandle(bsm),
        normalizedBsmArgs);
  }

  @Override
  public void visitLocalVariable(final String name, final String desc, final String signature, final Label start, final Label end, final int index) {
    // The generic signature goes through normalizeDesc, the same as the descriptor.
    super.visitLocalVariable(name, Relocation.normalizeDesc(desc), Relocation.normalizeDesc(signature), start, end, index);
  }

  @Override
  public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc, final boolean itf) {
    super.visitMethodInsn(opcode, Relocation.normalizeName(owner), name, Relocation.normalizeDesc(desc), itf);
  }

  @Override
  public void visitMultiANewArrayInsn(final String desc, final int dims) {
    super.visitMultiANewArrayInsn(Relocation.normalizeDesc(desc), dims);
  }

  @Override
  public void visitTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
    // The caught type is an internal name, hence normalizeName rather than normalizeDesc.
    super.visitTryCatchBlock(start, end, handler, Relocation.normalizeName(type));
  }

  @Override
  public void visitTypeInsn(final int opcode, final String type) {
    super.visitTypeInsn(opcode, Relocation.normalizeName(type));
  }

  @Override
  public void visitLdcInsn(final Object cst) {
    // Only Type constants are rewritten; strings, numbers, handles and other constants are stored
    // unchanged.
    if (cst instanceof Type) {
      super.visitLdcInsn(Relocation.normalizeType((Type) cst));
    }
    else {
      super.visitLdcInsn(cst);
    }
  }

  @Override
  public AnnotationVisitor visitInsnAnnotation(final int typeRef, final TypePath typePath, final String desc, final boolean visible) {
    return super.visitInsnAnnotation(typeRef, typePath, Relocation.normalizeDesc(desc), visible);
  }

  @Override
  public AnnotationVisitor visitTryCatchAnnotation(final int typeRef, final TypePath typePath, final String desc, final boolean visible) {
    return super.visitTryCatchAnnotation(typeRef, typePath, Relocation.normalizeDesc(desc), visible);
  }

  @Override
  public AnnotationVisitor visitLocalVariableAnnotation(final int typeRef, final TypePath typePath, final Label[] start, final Label[] end,
                                                        final int[] index, final String desc, final boolean visible) {
    // Label arrays and variable indexes are kept; only the annotation descriptor is rewritten.
    return super.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, Relocation.normalizeDesc(desc), visible);
  }

}
