package com.telralix.insight.scan.hash.internal.asm;

/**
 * The enclosing class (and method) of a local or anonymous class.
 */
class OuterClassData
    implements ClassFileData
{
  final String owner;

  final String name;

  final String descriptor;

  OuterClassData(final String owner, final String name, final String descriptor) {
    this.owner = owner;
    this.name = name;
    this.descriptor = descriptor;
  }

  @Override
  public void digest(final ClassFileDigest digest) {
    digest.putString(owner);
    digest.putString(name);
    digest.putString(descriptor);
  }
}
