package com.telralix.insight.scan.hash.internal.asm;

import java.util.ArrayList;
import java.util.List;

/**
 * An annotation (or annotation value) with the values visited inside it.
 */
abstract class AnnotationData
    implements ClassFileData
{
  final List<AnnotationValueData> values = new ArrayList<AnnotationValueData>();
}
