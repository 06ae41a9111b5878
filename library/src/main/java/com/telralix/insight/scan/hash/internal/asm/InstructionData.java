package com.telralix.insight.scan.hash.internal.asm;

/**
 * An instruction: its opcode and its operands (constants, names, descriptors, handles, types, labels).
 */
class InstructionData
    implements ClassFileData
{
  final int opcode;

  final Object[] details;

  InstructionData(final int opcode, final Object... details) {
    this.opcode = opcode;
    this.details = details;
  }

  @Override
  public void digest(final ClassFileDigest digest) {
    digest.putByte(opcode);
    digest.putObjects(details);
  }
}
