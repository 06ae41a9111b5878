package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.Asm90ClassReader;
import zz.org.objectweb.asm.v60.ClassReader;
import zz.org.objectweb.asm.v60.tree.ClassNode;
import zz.org.objectweb.asm.v71.Asm71ClassReader;

/**
 * The class is a factory for ASM based class nodes. It selects the
 * appropriate version of the ASM library based on Java Class-file major
 * version and returns class nodes compatible with the selected version.
 */
public class AsmClassFactory {

    /**
     * SKIP_FRAMES and SKIP_DEBUG keep stack map frames, line numbers and local variable names out
     * of the tree, so they never affect a hash.
     */
    static final int ASM_CLASS_READ_FLAGS = zz.org.objectweb.asm.Opcodes.ASM9
            | zz.org.objectweb.asm.ClassReader.SKIP_FRAMES | zz.org.objectweb.asm.ClassReader.SKIP_DEBUG;

    static final int ASM_6_CLASS_READ_FLAGS = zz.org.objectweb.asm.v60.Opcodes.ASM6
            | ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG;

    static final int ASM_7_1_CLASS_READ_FLAGS = zz.org.objectweb.asm.v71.Opcodes.ASM7
            | zz.org.objectweb.asm.v71.ClassReader.SKIP_FRAMES | zz.org.objectweb.asm.v71.ClassReader.SKIP_DEBUG;

    /**
     * Dispatch by class file major version: up to 53 uses ASM 6, 54 to 57 ASM 7.1, 58 to 62 ASM 9,
     * and anything newer is rejected.
     */
    private static final int JAVA_9_MAJOR_VERSION = 53;

    private static final int JAVA_13_MAJOR_VERSION = 57;

    private static final int JAVA_SUPPORTED_MAJOR_VERSION = 62;

    private static final String UNSUPPORTED_JAVA_VERSION_ERROR_MESSAGE
            = "Hashing for Java 19 and beyond is not supported yet";

    /**
     * Throws UnsupportedOperationException above major version 62 and IllegalArgumentException
     * when length is 8 or less.
     */
    public static AsmClassNode newClassNode(byte[] data, int offset, int length) {
        int version = majorVersion(data, offset, length);
        if (version <= JAVA_9_MAJOR_VERSION) {
            return newClassNodeForJava9minus(data, offset, length);
        } else if (version <= JAVA_13_MAJOR_VERSION) {
            return newClassNodeForJava10to13(data, offset, length);
        } else if (version <= JAVA_SUPPORTED_MAJOR_VERSION) {
            return newClassNodeForJava14plus(data, offset, length);
        }
        throw new UnsupportedOperationException(UNSUPPORTED_JAVA_VERSION_ERROR_MESSAGE);
    }

    private static AsmClassNode newClassNodeForJava9minus(byte[] data, int offset, int length) {
        return anAsm60ClassNodeFrom(new ClassNode(), data, offset, length);
    }

    /**
     * Returns {@link AsmClassNode} for the class file data under the assumption
     * it is from the Java 10 to Java 13 timeframe.
     */
    static AsmClassNode newClassNodeForJava10to13(byte[] data, int offset, int length) {
        return anAsm71ClassNodeFrom(new zz.org.objectweb.asm.v71.tree.ClassNode(),
                data, offset, length);
    }

    /**
     * Returns {@link AsmClassNode} for the class file data under the assumption
     * it is from the Java 14 timeframe or beyond.
     */
    static AsmClassNode newClassNodeForJava14plus(byte[] data, int offset, int length) {
        return anAsm90ClassNodeFrom(new zz.org.objectweb.asm.tree.ClassNode(),
                data, offset, length);
    }

    /**
     * Same version ranges as newClassNode; the two dispatches must stay in step.
     */
    public static AsmClassNode newRelocationClassNode(byte[] data, int offset, int length) {
        int version = majorVersion(data, offset, length);
        if (version <= JAVA_9_MAJOR_VERSION) {
            return newRelocationClassNodeForJava9minus(data, offset, length);
        } else if (version <= JAVA_13_MAJOR_VERSION) {
            return newRelocationClassNodeForJava10to13(data, offset, length);
        } else if (version <= JAVA_SUPPORTED_MAJOR_VERSION) {
            return newRelocationClassNodeForJava14plus(data, offset, length);
        }
        throw new UnsupportedOperationException(UNSUPPORTED_JAVA_VERSION_ERROR_MESSAGE);
    }

    /**
     * Returns {@link AsmClassNode} that parses the given class file data and
     * performs class renaming under the assumption it is from the Java 14 timeframe
     * or beyond.
     */
    static AsmClassNode newRelocationClassNodeForJava14plus(byte[] data, int offset, int length) {
        return anAsm90ClassNodeFrom(new Asm90RelocationClassNode(), data, offset, length);
    }

    /**
     * Returns {@link AsmClassNode} that parses the given class file data and
     * performs class renaming under the assumption it is from the Java 10 to
     * Java 13 timeframe.
     */
    static AsmClassNode newRelocationClassNodeForJava10to13(byte[] data, int offset, int length) {
        return anAsm71ClassNodeFrom(new Asm71RelocationClassNode(),
                data, offset, length);
    }

    private static AsmClassNode newRelocationClassNodeForJava9minus(byte[] data, int offset, int length) {
        return anAsm60ClassNodeFrom(new Asm60RelocationClassNode(), data, offset, length);
    }

    private static int majorVersion(byte[] data, int offset, int length) {
        // The major version is big-endian at bytes 6 and 7, after the 4-byte magic and the 2-byte
        // minor version; offset is added because the class may start inside a larger buffer.
        // Example: bytes 0x00 0x3D give 61, which takes the ASM 9 path.
        if (length > 8) {
            return ((data[6 + offset] & 0xFF) << 8) | (data[7 + offset] & 0xFF);
        } else {
            throw new IllegalArgumentException("Invalid class file");
        }
    }

    private static AsmClassNode anAsm60ClassNodeFrom(ClassNode n, byte[] data, int offset, int length) {
        ClassReader r = new ClassReader(data, offset, length);
        r.accept(n, ASM_6_CLASS_READ_FLAGS);
        return new Asm60ClassNode(n);
    }

    private static AsmClassNode anAsm71ClassNodeFrom(zz.org.objectweb.asm.v71.tree.ClassNode n,
                                                     byte[] data, int offset, int length) {
        zz.org.objectweb.asm.v71.ClassReader r = new Asm71ClassReader(data, offset,
                length);
        r.accept(n, ASM_7_1_CLASS_READ_FLAGS);
        // The API constant passed here must match the library version of the reader and node.
        return new Asm71ClassNode(zz.org.objectweb.asm.v71.Opcodes.ASM7, n);
    }

    private static AsmClassNode anAsm90ClassNodeFrom(zz.org.objectweb.asm.tree.ClassNode n,
                                                     byte[] data, int offset, int length) {
        zz.org.objectweb.asm.ClassReader r = new Asm90ClassReader(data, offset, length);
        r.accept(n, ASM_CLASS_READ_FLAGS);
        return new Asm90ClassNode(zz.org.objectweb.asm.Opcodes.ASM9, n);
    }

}
