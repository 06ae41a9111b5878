package com.telralix.insight.scan.hash.internal.asm;

/**
 * The default value of an annotation method.
 */
class DefaultAnnotationData
    extends AnnotationData
{
  @Override
  public void digest(final ClassFileDigest digest) {
    digest.putData(values);
  }
}
