/*
 * Records each part of a method into a MethodData while also sending the code to a throwaway
 * method writer. Each instruction, label, try-catch block, local variable and the maxs are first
 * added to the MethodData and then passed to super, which delegates to the writer. Annotations of
 * every kind go instead to a new Asm90AnnotationVisitor wrapped around a data object that
 * MethodData stores, and are not forwarded. Visits not overridden here, such as line numbers,
 * frames and the start and end of the code, reach only the writer and leave no trace in the
 * MethodData.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.AnnotationVisitor;
import zz.org.objectweb.asm.Attribute;
import zz.org.objectweb.asm.ClassWriter;
import zz.org.objectweb.asm.Handle;
import zz.org.objectweb.asm.Label;
import zz.org.objectweb.asm.MethodVisitor;
import zz.org.objectweb.asm.Opcodes;
import zz.org.objectweb.asm.TypePath;

/**
 * ASM 9.0 {@link MethodVisitor} that collects a method into its {@link MethodData}. The code is also visited
 * by the method writer of a {@link ClassWriter}, which resolves the labels, so that their offsets are known
 * when the {@link MethodData} is digested.
 */
public class Asm90MethodVisitor
    extends MethodVisitor
{
  /**
   * The MethodData passed in by the caller; every visit below adds to it, and it is digested
   * later.
   */
  private final MethodData methodData;

  Asm90MethodVisitor(final int api, final MethodData methodData) {
    // A ClassWriter built with flags 0 computes neither maxs nor frames. Its method writer becomes
    // the delegate for every super call below and gives labels their offsets as the code is
    // written.
    super(api, new ClassWriter(0).visitMethod(methodData.access, methodData.name, methodData.descriptor,
        methodData.signature, methodData.exceptions));
    this.methodData = methodData;
  }

  @Override
  public void visitParameter(final String name, final int access) {
    methodData.addParameter(name, access);
  }

  @Override
  public AnnotationVisitor visitAnnotationDefault() {
    // An annotation method has one default value, held in a DefaultAnnotationData;
    // setAnnotationDefault returns it so that the nested visitor can fill in its values.
    return new Asm90AnnotationVisitor(api, methodData.setAnnotationDefault(new DefaultAnnotationData()));
  }

  @Override
  public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
    // addAnnotation returns the object it stores, so the values visited through the returned
    // visitor land in the stored annotation; the type, parameter and other annotation visits below
    // work the same way.
    return new Asm90AnnotationVisitor(api, methodData.addAnnotation(new FieldMethodAnnotationData(descriptor, visible)));
  }

  @Override
  public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String descriptor,
                                               final boolean visible)
  {
    return new Asm90AnnotationVisitor(api,
        methodData.addTypeAnnotation(new TypeAnnotationData(typeRef, typePath, descriptor, visible)));
  }

  @Override
  public AnnotationVisitor visitParameterAnnotation(final int parameter, final String descriptor,
                                                    final boolean visible)
  {
    return new Asm90AnnotationVisitor(api,
        methodData.addParameterAnnotation(new ParameterAnnotationData(parameter, descriptor, visible)));
  }

  /** Non-standard attributes are not part of the digest. */
  @Override
  public void visitAttribute(final Attribute attribute) {}

  @Override
  public void visitInsn(final int opcode) {
    // Each instruction is recorded and then forwarded; forwarding every one keeps the writer's
    // code length in step, so labels visited later get offsets that match the real bytecode.
    methodData.addInstruction(opcode);
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(final int opcode, final int operand) {
    methodData.addInstruction(opcode, operand);
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitVarInsn(final int opcode, final int var) {
    methodData.addInstruction(opcode, var);
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitTypeInsn(final int opcode, final String type) {
    methodData.addInstruction(opcode, type);
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitFieldInsn(final int opcode, final String owner, final String name, final String descriptor) {
    methodData.addInstruction(opcode, owner, name, descriptor);
    super.visitFieldInsn(opcode, owner, name, descriptor);
  }

  @Override
  public void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor,
                              final boolean isInterface)
  {
    methodData.addInstruction(opcode, owner, name, descriptor, isInterface);
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
  }

  @Override
  public void visitInvokeDynamicInsn(final String name, final String descriptor, final Handle bootstrapMethodHandle,
                                     final Object... bootstrapMethodArguments)
  {
    // This visit carries no opcode, so INVOKEDYNAMIC is supplied and the instruction digests like
    // any other; the LDC, IINC, switch and MULTIANEWARRAY visits below do the same.
    methodData.addInstruction(Opcodes.INVOKEDYNAMIC, name, descriptor, bootstrapMethodHandle,
        bootstrapMethodArguments);
    super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
  }

  @Override
  public void visitJumpInsn(final int opcode, final Label label) {
    // The label is stored as an object; for a forward branch its offset is not yet resolved at
    // this point and only becomes known when the writer reaches its visitLabel.
    methodData.addInstruction(opcode, label);
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLabel(final Label label) {
    methodData.addLabel(label);
    // Forwarding resolves the label to the writer's current code offset; for example, a label
    // visited after ICONST_0 and IRETURN, one byte each, gets offset 2.
    super.visitLabel(label);
  }

  @Override
  public void visitLdcInsn(final Object value) {
    // Recorded as LDC whichever form the writer emits (LDC, LDC_W or LDC2_W, chosen by constant
    // type and pool index), so the digest does not depend on the constant pool layout.
    methodData.addInstruction(Opcodes.LDC, value);
    super.visitLdcInsn(value);
  }

  @Override
  public void visitIincInsn(final int var, final int increment) {
    methodData.addInstruction(Opcodes.IINC, var, increment);
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitTableSwitchInsn(final int min, final int max, final Label dflt, final Label... labels) {
    // Bounds, default and targets are stored as operands; the writer pads this instruction to a
    // 4-byte boundary, and later label offsets include that padding.
    methodData.addInstruction(Opcodes.TABLESWITCH, min, max, dflt, labels);
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitLookupSwitchInsn(final Label dflt, final int[] keys, final Label[] labels) {
    methodData.addInstruction(Opcodes.LOOKUPSWITCH, dflt, keys, labels);
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Override
  public void visitMultiANewArrayInsn(final String descriptor, final int numDimensions) {
    methodData.addInstruction(Opcodes.MULTIANEWARRAY, descriptor, numDimensions);
    super.visitMultiANewArrayInsn(descriptor, numDimensions);
  }

  @Override
  public AnnotationVisitor visitInsnAnnotation(final int typeRef, final TypePath typePath, final String descriptor,
                                               final boolean visible)
  {
    return new Asm90AnnotationVisitor(api,
        methodData.addInsnAnnotation(new TypeAnnotationData(typeRef, typePath, descriptor, visible)));
  }

  @Override
  public void visitTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
    // The labels are recorded unresolved; ASM reports a type of null for a handler that catches
    // everything, such as a finally block.
    methodData.addTryCatchBlock(start, end, handler, type);
    super.visitTryCatchBlock(start, end, handler, type);
  }

  @Override
  public AnnotationVisitor visitTryCatchAnnotation(final int typeRef, final TypePath typePath,
                                                   final String descriptor, final boolean visible)
  {
    return new Asm90AnnotationVisitor(api,
        methodData.addTryCatchAnnotation(new TypeAnnotationData(typeRef, typePath, descriptor, visible)));
  }

  @Override
  public void visitLocalVariable(final String name, final String descriptor, final String signature,
                                 final Label start, final Label end, final int index)
  {
    methodData.addLocalVariable(name, descriptor, signature, start, end, index);
    super.visitLocalVariable(name, descriptor, signature, start, end, index);
  }

  @Override
  public AnnotationVisitor visitLocalVariableAnnotation(final int typeRef, final TypePath typePath,
                                                        final Label[] start, final Label[] end, final int[] index,
                                                        final String descriptor, final boolean visible)
  {
    // Start, end and index arrays hold one entry per live range of the annotated variable.
    return new Asm90AnnotationVisitor(api, methodData.addLocalVariableAnnotation(
        new LocalVariableAnnotationData(typeRef, typePath, start, end, index, descriptor, visible)));
  }

  @Override
  public void visitMaxs(final int maxStack, final int maxLocals) {
    // setMaxs records the values; the writer is also given them because, with flags 0, it computes
    // no maxs of its own.
    methodData.setMaxs(maxStack, maxLocals);
    super.visitMaxs(maxStack, maxLocals);
  }
}
