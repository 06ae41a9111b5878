package zz.org.objectweb.asm.v60;

/**
 * ASM 6.0 {@link ClassWriter} made the way ASM 4 code made one, from flags only: no {@link ClassReader} lends it
 * its constant pool, so the bytes written depend only on what is visited.
 */
public class Asm4StyleClassWriter
    extends ClassWriter
{
  public Asm4StyleClassWriter(final int flags) {
    super(flags);
  }
}
