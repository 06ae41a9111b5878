package zz.org.objectweb.asm.v71;

/**
 * ASM 7.1 {@link ClassReader} without the class version check; {@code AsmClassFactory} decides which class
 * files reach it. It sits in ASM's package for ClassReader's package-private constructor.
 */
public class Asm71ClassReader
    extends ClassReader
{
  /**
   * @param classFileLength unused, as in ClassReader's own constructor
   */
  public Asm71ClassReader(final byte[] classFileBuffer, final int classFileOffset, final int classFileLength) {
    super(classFileBuffer, classFileOffset, false);
  }
}
