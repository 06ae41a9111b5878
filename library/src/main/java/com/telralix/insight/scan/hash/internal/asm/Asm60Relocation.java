/*
 * Rebuilds ASM 6.0 Handle and Type constants with their owner names and descriptors passed through
 * Relocation. This lets constants embedded in bytecode, such as invokedynamic bootstrap handles
 * and arguments or ldc class literals, be normalized like the plain names the node classes
 * rewrite. Both methods return null for null input.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.v60.Handle;
import zz.org.objectweb.asm.v60.Type;

/**
 * Relocation {@link Handle}s and {@link Type}s for ASM 6.0.
 */
public class Asm60Relocation
{

  public static Handle normalizeHandle(final Handle handle) {
    if (handle == null) {
      return null;
    }
    return new Handle(
        handle.getTag(),
        Relocation.normalizeName(handle.getOwner()),
        handle.getName(),
        Relocation.normalizeDesc(handle.getDesc()),
        handle.isInterface()
    );
  }

  public static Type normalizeType(final Type type) {
    if (type == null) {
      return null;
    }

    // Only object, method and array sorts carry class names; primitive and void types are returned
    // as the same instance.
    switch (type.getSort()) {
      case Type.OBJECT:
        return Type.getObjectType(Relocation.normalizeName(type.getInternalName()));

      case Type.METHOD:
        return Type.getMethodType(Relocation.normalizeDesc(type.getDescriptor()));

      case Type.ARRAY:
        return Type.getType(Relocation.normalizeDesc(type.getDescriptor()));

      default:
        return type;
    }
  }

}
