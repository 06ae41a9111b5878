package com.telralix.insight.scan.hash.internal.asm;

/**
 * A part of a class file that puts its content into a {@link ClassFileDigest}.
 */
interface ClassFileData
{
  void digest(ClassFileDigest digest);
}
