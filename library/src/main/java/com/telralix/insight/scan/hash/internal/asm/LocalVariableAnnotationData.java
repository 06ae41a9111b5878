/*
 * Holds one local-variable type annotation taken from either an ASM 7.1 tree or a current ASM
 * tree, and writes it into a ClassFileDigest. Each constructor fills only its own library's
 * type-path and label fields and sets the others to null. digest() writes both sets in turn, and
 * the null set adds no bytes.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;

import zz.org.objectweb.asm.v71.Label;
import zz.org.objectweb.asm.v71.TypePath;

class LocalVariableAnnotationData extends AnnotationData {

  static final Comparator<LocalVariableAnnotationData> COMPARATOR = new LocalVariableAnnotationDataComparator();

  final int typeRef;
  final TypePath asm71TypePath;
  final zz.org.objectweb.asm.TypePath typePath;
  /**
   * start, end and index are parallel arrays, with one entry for each live range of the annotated
   * variable.
   */
  final Label[] asm71Start;
  final zz.org.objectweb.asm.Label[] start;
  final Label[] asm71End;
  final zz.org.objectweb.asm.Label[] end;
  final int[] index;
  final String descriptor;
  final boolean visible;

  /**
   * This constructor is for the ASM 7.1 tree, so the current-ASM fields stay null.
   */
  LocalVariableAnnotationData(int typeRef, TypePath typePath,
                              Label[] start, Label[] end,
                              int[] index, String descriptor, boolean visible) {
    this.typeRef = typeRef;
    this.asm71TypePath = typePath;
    this.typePath = null;
    this.asm71Start = start;
    this.start = null;
    this.asm71End = end;
    this.end = null;
    this.index = index;
    this.descriptor = descriptor;
    this.visible = visible;
  }

  /**
   * This constructor is for the current ASM tree, so the asm71 fields stay null.
   */
  LocalVariableAnnotationData(int typeRef, zz.org.objectweb.asm.TypePath typePath,
                              zz.org.objectweb.asm.Label[] start, zz.org.objectweb.asm.Label[] end,
                              int[] index, String descriptor, boolean visible) {
    this.typeRef = typeRef;
    this.asm71TypePath = null;
    this.typePath = typePath;
    this.asm71Start = null;
    this.start = start;
    this.asm71End = null;
    this.end = end;
    this.index = index;
    this.descriptor = descriptor;
    this.visible = visible;
  }

  @Override
  public void digest(ClassFileDigest digest) {
    // The write order is fixed. All start labels come before all end labels, then the indexes,
    // descriptor and visibility byte, and the element values held in the inherited AnnotationData
    // field go last.
    digest.putInt(typeRef);
    digest.putTypePath(asm71TypePath);
    digest.putTypePath(typePath);
    digest.putLabels(asm71Start);
    digest.putLabels(start);
    digest.putLabels(asm71End);
    digest.putLabels(end);
    digest.putInts(index);
    digest.putString(descriptor);
    digest.putBoolean(visible);
    digest.putData(values);
  }
}
