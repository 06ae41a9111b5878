package com.telralix.insight.scan.hash.internal.asm;

import java.util.Arrays;

/**
 * The header of a class: access, name, signature, super class and interfaces (the version is not part of it).
 */
class ClassHeaderData
    implements ClassFileData
{
  final int access;

  final String name;

  final String signature;

  final String superName;

  final String[] interfaces;

  ClassHeaderData(final int access, final String name, final String signature, final String superName,
                  final String[] interfaces)
  {
    this.access = access;
    this.name = name;
    this.signature = signature;
    this.superName = superName;
    this.interfaces = interfaces;
  }

  @Override
  public void digest(final ClassFileDigest digest) {
    digest.putAccess(access);
    digest.putString(name);
    digest.putString(signature);
    digest.putString(superName);
    if (interfaces != null) {
      digest.putStrings(Arrays.asList(interfaces));
    }
  }
}
