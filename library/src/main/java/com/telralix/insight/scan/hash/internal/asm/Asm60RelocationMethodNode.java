/*
 * Method tree node for ASM 6.0 that rewrites, through Relocation, the owner names, type names and
 * descriptors given to the overridden instruction, annotation, local-variable and try-catch
 * callbacks before the base MethodNode stores them. Asm60RelocationClassNode creates it with the
 * method's own descriptor, signature and exceptions already normalized, so this class only covers
 * what appears in the body and its annotations. Constant operands that are ASM Handle or Type
 * objects are rebuilt through Asm60Relocation. Member names, labels and other constants pass
 * through unchanged.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.v60.AnnotationVisitor;
import zz.org.objectweb.asm.v60.Handle;
import zz.org.objectweb.asm.v60.Label;
import zz.org.objectweb.asm.v60.Opcodes;
import zz.org.objectweb.asm.v60.Type;
import zz.org.objectweb.asm.v60.tree.MethodNode;

public class Asm60RelocationMethodNode
    extends MethodNode
{

  public Asm60RelocationMethodNode(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
    super(Opcodes.ASM6, access, name, desc, signature, exceptions);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return super.visitAnnotation(Relocation.normalizeDesc(desc), visible);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    super.visitFieldInsn(opcode, Relocation.normalizeName(owner), name, Relocation.normalizeDesc(desc));
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    // Stays null when bsmArgs is null, so a null argument array is forwarded as null rather than
    // as an empty array.
    Object[] normalizedBsmArgs = null;

    if (bsmArgs != null) {
      normalizedBsmArgs = new Object[bsmArgs.length];

      for (int iBsmArg = 0; iBsmArg < bsmArgs.length; iBsmArg++) {
        // Only Handle and Type arguments can name classes; every other constant is copied into the
        // same slot, so the argument count and order are preserved. Results go into a new array,
        // leaving the caller's bsmArgs untouched.
        if (bsmArgs[iBsmArg] instanceof Handle) {
          normalizedBsmArgs[iBsmArg] = Asm60Relocation.normalizeHandle((Handle) bsmArgs[iBsmArg]);
        }
        else if (bsmArgs[iBsmArg] instanceof Type) {
          normalizedBsmArgs[iBsmArg] = Asm60Relocation.normalizeType((Type) bsmArgs[iBsmArg]);
        }
        else {
          normalizedBsmArgs[iBsmArg] = bsmArgs[iBsmArg];
        }
      }
    }

    // The bootstrap handle itself is normalized too, and normalizeHandle returns null for a null
    // handle.
    super.visitInvokeDynamicInsn(
        name,
        Relocation.normalizeDesc(desc),
        Asm60Relocation.normalizeHandle(bsm),
        normalizedBsmArgs);
  }

  @Override
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    // Both the descriptor and the generic signature of the local are rewritten; the name, labels
    // and slot index are kept.
    super.visitLocalVariable(name, Relocation.normalizeDesc(desc), Relocation.normalizeDesc(signature), start, end, index);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    super.visitMethodInsn(opcode, Relocation.normalizeName(owner), name, Relocation.normalizeDesc(desc), itf);
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    super.visitMultiANewArrayInsn(Relocation.normalizeDesc(desc), dims);
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(final int parameter, final String desc, final boolean visible) {
    return super.visitParameterAnnotation(parameter, Relocation.normalizeDesc(desc), visible);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    super.visitTryCatchBlock(start, end, handler, Relocation.normalizeName(type));
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    super.visitTypeInsn(opcode, Relocation.normalizeName(type));
  }

  @Override
  public void visitLdcInsn(Object cst) {
    // Class literals arrive as Type; any other constant is stored exactly as given.
    if (cst instanceof Type) {
      cst = Asm60Relocation.normalizeType((Type) cst);
    }

    super.visitLdcInsn(cst);
  }

}
