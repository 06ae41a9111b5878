package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.signature.SignatureReader;
import zz.org.objectweb.asm.signature.SignatureWriter;
import zz.org.objectweb.asm.v71.Handle;
import zz.org.objectweb.asm.v71.Type;

/**
 * ASM relocation / {@link Type} handling utility.
 *
 *
 */
public class Relocation {

  /**
   * Shortens every class, inner class and type variable name the signature reader reports, so
   * types nested in generics and arrays are shortened too.
   */
  private static class NormalizingSignatureWriter extends SignatureWriter {
    @Override
    public void visitClassType(String name) {
      super.visitClassType(Relocation.normalizeName(name));
    }

    @Override
    public void visitFormalTypeParameter(String name) {
      super.visitFormalTypeParameter(Relocation.normalizeName(name));
    }

    @Override
    public void visitInnerClassType(String name) {
      super.visitInnerClassType(Relocation.normalizeName(name));
    }

    @Override
    public void visitTypeVariable(String name) {
      super.visitTypeVariable(Relocation.normalizeName(name));
    }
  }

  /**
   * Normalizes given name by removing path (everything up to last '/'),
   * except for names in the java and javax packages.
   *
   * @param name
   *            Name to normalize.
   * @return Normalized name.
   */
  public static String normalizeName(final String name) {
    return normalizeName(name, '/');
  }

  public static String normalizeDottedName(final String name) {
    return normalizeName(name, '.');
  }

  private static String normalizeName(final String name, final char separator) {
    // null and blank names are returned unchanged.
    if (name == null || "".equals(name.trim())) {
      return name;
    }
    // java and javax names keep their full path, so these platform types keep their full names.
    if (name.startsWith("java" + separator) || name.startsWith("javax" + separator)) {
      return name;
    }
    final int idx = name.lastIndexOf(separator);
    // Example: "p/q/Foo" gives "Foo"; a name with no separator, or with only a leading one, is
    // returned unchanged.
    return idx > 0 ? name.substring(idx + 1) : name;
  }

  /**
   * Normalizes given array of names by removing path from each of them.
   *
   * @param names
   *            Array of names to normalize.
   * @return Normalized copy of the array.
   */
  public static String[] normalizeNames(final String[] names) {
    if (names == null || names.length == 0) {
      return names;
    }
    // A new array is returned, so the caller's array is not modified; null or empty input is
    // returned as the same instance.
    final String[] result = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      result[i] = normalizeName(names[i]);
    }
    return result;
  }

  /**
   * Normalizes given descriptor, by removing paths on contained types.
   *
   * @param desc
   *            Relocatable descriptor.
   * @return Normalized descriptor.
   */
  public static String normalizeDesc(final String desc) {
    if (desc == null || "".equals(desc.trim())) {
      return desc;
    }
    // Example: "(Lp/q/Foo;I)[Lp/q/Bar;" becomes "(LFoo;I)[LBar;".
    final SignatureReader sr = new SignatureReader(desc);
    final NormalizingSignatureWriter sw = new NormalizingSignatureWriter();
    sr.accept(sw);
    return sw.toString();
  }

  /**
   * Normalizes given handle's owner and description (if required).
   *
   * @param handle
   *            {@link Handle} to normalize.
   * @return Normalized copy of handle.
   */
  public static Handle normalizeHandle(final Handle handle) {
    if (handle == null) {
      return null;
    }

    // Returns a new Handle; tag, name and interface flag are copied unchanged.
    return new Handle(handle.getTag(), normalizeName(handle.getOwner()),
        handle.getName(), normalizeDesc(handle.getDesc()),
        handle.isInterface());
  }

  /**
   * Same as above for the unversioned ASM package; keep both overloads in step.
   */
  public static zz.org.objectweb.asm.Handle normalizeHandle(final zz.org.objectweb.asm.Handle handle) {
    if (handle == null) {
      return null;
    }

    return new zz.org.objectweb.asm.Handle(handle.getTag(), normalizeName(handle.getOwner()),
        handle.getName(), normalizeDesc(handle.getDesc()),
        handle.isInterface());
  }

  /**
   * Normalizes given {@link Type}.
   *
   * @param type
   *            {@link Type} to normalize.
   * @return Normalized copy of {@link Type}.
   */
  public static Type normalizeType(final Type type) {
    if (type == null) {
      return null;
    }

    // Primitive and void sorts carry no class name and are returned as the same instance.
    switch (type.getSort()) {
      case Type.OBJECT: {
        return Type.getObjectType(normalizeName(type.getInternalName()));
      }
      case Type.METHOD: {
        return Type.getMethodType(normalizeDesc(type.getDescriptor()));
      }
      case Type.ARRAY: {
        return Type.getType(normalizeDesc(type.getDescriptor()));
      }
      default: {
        return type;
      }
    }
  }

  /**
   * Same as above for the unversioned ASM package; keep both overloads in step.
   */
  public static zz.org.objectweb.asm.Type normalizeType(final zz.org.objectweb.asm.Type type) {
    if (type == null) {
      return null;
    }

    switch (type.getSort()) {
      case zz.org.objectweb.asm.Type.OBJECT: {
        return zz.org.objectweb.asm.Type.getObjectType(normalizeName(type.getInternalName()));
      }
      case zz.org.objectweb.asm.Type.METHOD: {
        return zz.org.objectweb.asm.Type.getMethodType(normalizeDesc(type.getDescriptor()));
      }
      case zz.org.objectweb.asm.Type.ARRAY: {
        return zz.org.objectweb.asm.Type.getType(normalizeDesc(type.getDescriptor()));
      }
      default: {
        return type;
      }
    }
  }
}
