package zz.org.objectweb.asm;

/**
 * ASM 9.0 {@link ClassReader} without the class version check, for class files up to the major version that
 * {@code AsmClassFactory} routes to ASM 9.0 (past what ASM 9.0 itself accepts). It sits in ASM's package for
 * ClassReader's package-private constructor.
 */
public class Asm90ClassReader
    extends ClassReader
{
  /**
   * @param classFileLength unused, as in ClassReader's own constructor
   */
  public Asm90ClassReader(final byte[] classFileBuffer, final int classFileOffset, final int classFileLength) {
    super(classFileBuffer, classFileOffset, false);
  }
}
