/*
 * Holds one method parameter's name and access flags, and adds them to a ClassFileDigest in that
 * order when digest is called.
 */
package com.telralix.insight.scan.hash.internal.asm;

/**
 * A method parameter (MethodParameters attribute): name and access.
 */
class MethodParameterData
    implements ClassFileData
{
  final String name;

  final int access;

  MethodParameterData(final String name, final int access) {
    this.name = name;
    this.access = access;
  }

  @Override
  public void digest(final ClassFileDigest digest) {
    digest.putString(name);
    digest.putAccess(access);
  }
}
