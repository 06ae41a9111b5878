/*
 * Collects what is read about one method (its header, parameters, max sizes, instructions, local
 * variables, try-catch blocks, labels and six kinds of annotation) and then feeds it all to a
 * ClassFileDigest in one fixed order through digest. The add and set methods each append to or
 * replace one field, and digest reads every field, so it gives a complete result only after all of
 * them have been called. Labels, local variables and try-catch blocks each come in two forms, one
 * for the v71 ASM package and one for the other ASM package, and the two are kept in separate
 * lists or fields.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import zz.org.objectweb.asm.v71.Label;

/**
 * Method details.
 *
 */
class MethodData
  implements ClassFileData
{
  /**
   * Shared ordering for MethodData instances, defined by MethodDataComparator.
   */
  static final Comparator<MethodData> COMPARATOR = new MethodDataComparator();

  final int access;

  final String name;

  final String descriptor;

  final String signature;

  /**
   * The constructor takes these as varargs, so a call that names no exceptions stores an empty
   * array.
   */
  final String[] exceptions;

  /**
   * Kept in the order addParameter is called.
   */
  final List<MethodParameterData> parameters = new ArrayList<MethodParameterData>();

  /**
   * These are boxed, so both stay null until setMaxs is called, and setMaxs always writes both
   * together.
   */
  private Integer maxStack;

  private Integer maxLocals;

  /**
   * Stored by the constructor but not passed to the digester in digest.
   */
  final int index;

  final List<InstructionData> instructions = new ArrayList<InstructionData>();

  final List<MethodLocalVariableData> localVariables = new ArrayList<MethodLocalVariableData>();

  final List<MethodTryCatchBlockData> tryCatchBlocks = new ArrayList<MethodTryCatchBlockData>();

  /**
   * Labels from the v71 ASM package; labels below holds labels from the other ASM package, and
   * digest feeds both lists.
   */
  final List<Label> asm71Labels = new ArrayList<Label>();

  final List<zz.org.objectweb.asm.Label> labels = new ArrayList<zz.org.objectweb.asm.Label>();

  /**
   * The annotation collections from here on use ListPopulator with a per-type comparator instead
   * of a plain ArrayList, and each add method returns whatever ListPopulator.add returns.
   */
  final ListPopulator<FieldMethodAnnotationData> annotations = new ListPopulator<FieldMethodAnnotationData>(
      FieldMethodAnnotationData.COMPARATOR);

  /**
   * Holds at most one value, so a later setAnnotationDefault replaces an earlier one.
   */
  private DefaultAnnotationData annotationDefault;

  final ListPopulator<TypeAnnotationData> typeAnnotations = new ListPopulator<TypeAnnotationData>(
      TypeAnnotationData.COMPARATOR);

  final ListPopulator<ParameterAnnotationData> parameterAnnotations = new ListPopulator<ParameterAnnotationData>(
      ParameterAnnotationData.COMPARATOR);

  final ListPopulator<TypeAnnotationData> tryCatchAnnotations = new ListPopulator<TypeAnnotationData>(
      TypeAnnotationData.COMPARATOR);

  final ListPopulator<LocalVariableAnnotationData> localVariableAnnotations = new ListPopulator<LocalVariableAnnotationData>(
      LocalVariableAnnotationData.COMPARATOR);

  final ListPopulator<TypeAnnotationData> insnAnnotations = new ListPopulator<TypeAnnotationData>(
      TypeAnnotationData.COMPARATOR);

  MethodData(final int access, final String name, final String descriptor,
             final String signature, final int index, final String... exceptions)
  {
    this.access = access;
    this.name = name;
    this.descriptor = descriptor;
    this.signature = signature;
    this.exceptions = exceptions;
    this.index = index;
  }

  void addParameter(final String name, final int access) {
    parameters.add(new MethodParameterData(name, access));
  }

  /**
   * A second call overwrites both values.
   */
  void setMaxs(final int maxStack, final int maxLocals) {
    this.maxStack = maxStack;
    this.maxLocals = maxLocals;
  }

  /**
   * Each call appends one InstructionData, so the list keeps instructions in call order.
   */
  void addInstruction(final int opcode, final Object... details) {
    instructions.add(new InstructionData(opcode, details));
  }

  /**
   * One overload per ASM label package; each builds a MethodTryCatchBlockData that stores the
   * given labels and leaves the other package's label fields null.
   */
  void addTryCatchBlock(final Label start, final Label end, final Label handler,
                        final String type)
  {
    tryCatchBlocks.add(new MethodTryCatchBlockData(start, end, handler, type));
  }

  void addTryCatchBlock(final zz.org.objectweb.asm.Label start,
                        final zz.org.objectweb.asm.Label end, final zz.org.objectweb.asm.Label handler,
                        final String type)
  {
    tryCatchBlocks.add(new MethodTryCatchBlockData(start, end, handler, type));
  }

  /**
   * Same split as addTryCatchBlock: each overload fills only the label fields for its own ASM
   * package.
   */
  void addLocalVariable(final String name, final String descriptor,
                        final String signature, final Label start, final Label end,
                        final int index)
  {
    localVariables.add(new MethodLocalVariableData(name, descriptor, signature,
        start, end, index));
  }

  void addLocalVariable(final String name, final String descriptor,
                        final String signature, final zz.org.objectweb.asm.Label start,
                        final zz.org.objectweb.asm.Label end, final int index)
  {
    localVariables.add(new MethodLocalVariableData(name, descriptor, signature,
        start, end, index));
  }

  void addLabel(final Label label) {
    asm71Labels.add(label);
  }

  void addLabel(final zz.org.objectweb.asm.Label label) {
    labels.add(label);
  }

  /**
   * Returns the value just stored, which is the argument itself.
   */
  DefaultAnnotationData setAnnotationDefault(final DefaultAnnotationData annotationData) {
    this.annotationDefault = annotationData;
    return this.annotationDefault;
  }

  TypeAnnotationData addTypeAnnotation(final TypeAnnotationData annotationData) {
    return typeAnnotations.add(annotationData);
  }

  ParameterAnnotationData addParameterAnnotation(final ParameterAnnotationData annotationData) {
    return parameterAnnotations.add(annotationData);
  }

  TypeAnnotationData addTryCatchAnnotation(final TypeAnnotationData annotationData) {
    return tryCatchAnnotations.add(annotationData);
  }

  LocalVariableAnnotationData addLocalVariableAnnotation(final LocalVariableAnnotationData annotationData) {
    return localVariableAnnotations.add(annotationData);
  }

  FieldMethodAnnotationData addAnnotation(final FieldMethodAnnotationData annotationData) {
    return annotations.add(annotationData);
  }

  TypeAnnotationData addInsnAnnotation(final TypeAnnotationData annotationData) {
    return insnAnnotations.add(annotationData);
  }

  /**
   * Feeds the digester in a fixed order: first the header, then the sizes and parameters, then the
   * code, both label lists and the annotations. Reordering or adding a call changes the sequence
   * the digester receives.
   */
  public void digest(final ClassFileDigest digester) {
    digester.putAccess(access);

    digester.putString(name);
    digester.putString(descriptor);
    digester.putString(signature);
    digester.putStringsSorted(exceptions);

    digester.putShort(maxStack);
    digester.putShort(maxLocals);
    digester.putData(parameters);

    digester.putData(instructions);
    digester.putData(localVariables);
    digester.putData(tryCatchBlocks);
    // Both label lists are passed even when one of them is empty.
    digester.putObjects(asm71Labels.toArray());
    digester.putObjects(labels.toArray());

    digester.putData(annotations);
    // Null unless setAnnotationDefault was called, and passed as is.
    digester.putData(annotationDefault);
    digester.putData(typeAnnotations);
    digester.putData(parameterAnnotations);
    digester.putData(tryCatchAnnotations);
    digester.putData(localVariableAnnotations);
    digester.putData(insnAnnotations);
  }
}
