/*
 * Collects the parts of one visited class and feeds them to a digest in a fixed order. The header,
 * outer class and module are each set once. Annotations, inner classes, fields, methods and
 * permitted subclasses go into ListPopulator lists that stay sorted by each type's comparator, so
 * two class files that list their members in different orders produce the same digest input.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;

/**
 * The content of a class file as visited, with its members in sorted order.
 */
class ClassData
    implements ClassFileData
{
  private ClassHeaderData header;

  private OuterClassData outerClass;

  private ModuleData module;

  final ListPopulator<FieldMethodAnnotationData> annotations = new ListPopulator<FieldMethodAnnotationData>(
      FieldMethodAnnotationData.COMPARATOR);

  final ListPopulator<TypeAnnotationData> typeAnnotations = new ListPopulator<TypeAnnotationData>(
      TypeAnnotationData.COMPARATOR);

  final ListPopulator<InnerClassData> innerClasses = new ListPopulator<InnerClassData>(InnerClassData.COMPARATOR);

  final ListPopulator<FieldData> fields = new ListPopulator<FieldData>(FieldData.COMPARATOR);

  final ListPopulator<MethodData> methods = new ListPopulator<MethodData>(MethodData.COMPARATOR);

  /**
   * Sorted in natural string order, so the permitted subclasses digest the same whatever order the
   * attribute lists them in.
   */
  final ListPopulator<String> permittedSubclasses = new ListPopulator<String>(Comparator.<String>naturalOrder());

  void setHeader(final ClassHeaderData header) {
    this.header = header;
  }

  void setOuterClass(final OuterClassData outerClass) {
    this.outerClass = outerClass;
  }

  /**
   * Returns the module so that the caller can go on filling in its details after storing it.
   */
  ModuleData setModule(final ModuleData module) {
    this.module = module;
    return module;
  }

  FieldMethodAnnotationData addAnnotation(final FieldMethodAnnotationData annotationData) {
    // Returns the same object it stores, so annotation values visited afterwards land in this
    // class's sorted list.
    return annotations.add(annotationData);
  }

  TypeAnnotationData addTypeAnnotation(final TypeAnnotationData annotationData) {
    return typeAnnotations.add(annotationData);
  }

  void addInnerClass(final InnerClassData innerClass) {
    innerClasses.add(innerClass);
  }

  FieldData addField(final FieldData field) {
    return fields.add(field);
  }

  MethodData addMethod(final MethodData method) {
    return methods.add(method);
  }

  void addPermittedSubclass(final String permittedSubclass) {
    permittedSubclasses.add(permittedSubclass);
  }

  @Override
  public void digest(final ClassFileDigest digest) {
    // The order of these calls defines the digest input; reordering them changes every class hash.
    digest.putData(header);
    digest.putData(outerClass);
    digest.putData(module);
    digest.putData(annotations);
    digest.putData(typeAnnotations);
    digest.putData(innerClasses);
    digest.putData(fields);
    digest.putData(methods);
    digest.putStrings(permittedSubclasses);
  }
}
