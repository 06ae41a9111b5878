package com.telralix.insight.scan.hash.internal.asm;

import com.telralix.insight.scan.hash.Hash;
import com.telralix.insight.scan.hash.HashType;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;

import zz.org.objectweb.asm.Opcodes;

/**
 * A class file read by one of the ASM versions (see {@link AsmClassFactory}), normalized for hashing.
 */
public abstract class AsmClassNode
{
  /**
   * @return whether at least one method has instructions
   */
  public abstract boolean hasBytecode();

  /**
   * Drops the bodies of the methods and the bridge methods, so that only the signatures count.
   */
  public abstract void stripMethodBodies();

  /**
   * Drops all fields and methods, so that only the class header counts.
   */
  public abstract void stripMembers();

  public abstract Hash getClassHash(HashType hashType) throws NoSuchAlgorithmException;

  public abstract Set<Hash> getMethodHashes(HashType hashType) throws NoSuchAlgorithmException;

  public abstract Set<Hash> getFieldHashes(HashType hashType) throws NoSuchAlgorithmException;

  protected static boolean isSynthetic(final int access) {
    return (access & Opcodes.ACC_SYNTHETIC) != 0;
  }

  /**
   * A field or method is synthetic when it has the synthetic bit (ASM also sets it for a Synthetic attribute).
   */
  protected static boolean isSyntheticFieldOrMethod(final int access) {
    return isSynthetic(access);
  }

  /**
   * Clears the class access bits that compilers set differently for the same source: super, and final and
   * static of anonymous and synthetic classes.
   */
  protected static int normalizeClassAccess(final int access) {
    return access & ~(Opcodes.ACC_SUPER | Opcodes.ACC_FINAL | Opcodes.ACC_STATIC);
  }

  protected static int size(final List<?> list) {
    return list == null ? 0 : list.size();
  }
}
