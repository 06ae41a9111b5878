/*
 * Accumulates one SHA-1 hash over a model of a class file. ClassFileData items write themselves
 * into it through the put methods, and each value is encoded as fixed big-endian bytes or UTF-8
 * text with no length prefix or separator. Null values add no bytes. The sequence of put calls
 * fully determines the result, so callers must write fields in a fixed order. Both the v71 and the
 * current ASM types are accepted.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import zz.org.objectweb.asm.v71.ConstantDynamic;
import zz.org.objectweb.asm.v71.Handle;
import zz.org.objectweb.asm.v71.Label;
import zz.org.objectweb.asm.v71.Type;
import zz.org.objectweb.asm.v71.TypePath;

class ClassFileDigest {
  /**
   * A single accumulator is shared by every put call until digest() is called.
   */
  private final MessageDigest digest;

  ClassFileDigest() throws NoSuchAlgorithmException {
    // Every Java platform is required to provide SHA-1, so the checked exception is not expected
    // in practice.
    this.digest = MessageDigest.getInstance("SHA-1");
  }

  public byte[] digest() {
    // This returns the 20-byte SHA-1 and resets the accumulator, so a second call with no puts in
    // between hashes empty input.
    return digest.digest();
  }

  /**
   * A null item is skipped. A non-null item decides for itself which put calls to make.
   */
  void putData(ClassFileData item) {
    if (item != null) {
      item.digest(this);
    }
  }

  void putData(Iterable<? extends ClassFileData> items) {
    // The iterable must be non-null, and a null element would throw.
    for (ClassFileData item : items) {
      item.digest(this);
    }
  }

  void putAccess(int access) {
    // Access flags are written as a full 4-byte int.
    putInt(access);
  }

  void putString(String string) {
    if (string != null) {
      // No length or separator is written, so "ab" followed by "c" hashes the same as "a" followed
      // by "bc".
      digest.update(string.getBytes(StandardCharsets.UTF_8));
    }
  }

  void putStrings(Iterable<String> strings) {
    for (String string : strings) {
      putString(string);
    }
  }

  void putStringsSorted(String[] strings) {
    if (strings != null && strings.length > 0) {
      // The caller's array is sorted in place, so the hash ignores the original order. For
      // example, {"b","a"} is written as "a" then "b", and the caller sees the sorted array
      // afterwards.
      Arrays.sort(strings);
      for (String string : strings) {
        putString(string);
      }
    }
  }

  /**
   * Puts one byte into digest: 1 for true, 0 for false, nothing for null.
   */
  void putBoolean(Boolean b) { if (b != null) digest.update((byte) (b ? 1 : 0)); }

  void putByte(int b) {
    digest.update( (byte) b );
  }

  void putBytes(byte[] bytes) {
    digest.update(bytes);
  }

  /**
   * A null Integer adds nothing, while a value is written as two bytes.
   */
  void putShort(Integer sh) {
    if (sh != null)
      putShort(sh.intValue());
  }

  void putShort(int sh) {
    // Only the low 16 bits are written, high byte first. 0x12345 becomes 0x23, 0x45.
    digest.update((byte) (sh >>> 8));
    digest.update((byte) sh);
  }

  void putInt(int value) {
    // The value is written big-endian. 0x0A0B0C0D becomes 0A 0B 0C 0D.
    digest.update((byte) (value >>> 24));
    digest.update((byte) (value >>> 16));
    digest.update((byte) (value >>> 8));
    digest.update((byte) value);
  }

  void putInts(int[] ints) {
    if (ints != null)
      for (int i : ints) {
        putInt(i);
      }
  }

  void putLong(long longValue) {
    // The high 32 bits are written first, then the low 32, giving 8 bytes.
    int i = (int) (longValue >>> 32);
    putInt(i);
    i = (int) longValue;
    putInt(i);
  }

  void putFloat(float floatValue) {
    // Raw bits keep distinct NaN payloads apart. 1.0f is written as 0x3F800000.
    putInt(Float.floatToRawIntBits(floatValue));
  }

  void putDouble(double doubleValue) {
    putLong(Double.doubleToRawLongBits(doubleValue));
  }

  void putObjects(Object... values) {
    if (values != null) {
      for (Object o : values) {
        putObject(o);
      }
    }
  }

  void putObject(Object value) {
    // Dispatches on the runtime type and writes nothing for null. A Byte gives one byte, while a
    // Short or Character gives two.
    if (value == null) {
      return;
    }

    // Arrays are tested first because no array matches the boxed or ASM types below.
    if (value.getClass().isArray()) {
      putArray(value);
    } else if (value instanceof String) {
      putString((String) value);
    } else if (value instanceof Byte) {
      digest.update(((Byte) value).byteValue());
    } else if (value instanceof Short) {
      putShort(((Short) value).intValue());
    } else if (value instanceof Integer) {
      putInt(((Integer) value));
    } else if (value instanceof Long) {
      putLong(((Long) value));
    } else if (value instanceof Boolean) {
      putBoolean(((Boolean) value));
    } else if (value instanceof Character) {
      putShort(((Character) value).charValue());
    } else if (value instanceof Float) {
      putFloat(((Float) value));
    } else if (value instanceof Double) {
      putDouble(((Double) value));
    } else if (value instanceof Handle) {
      putHandle((Handle) value);
    } else if (value instanceof zz.org.objectweb.asm.Handle) {
      putHandle((zz.org.objectweb.asm.Handle) value);
    } else if (value instanceof Label) {
      putLabel((Label) value);
    } else if (value instanceof zz.org.objectweb.asm.Label) {
      putLabel((zz.org.objectweb.asm.Label) value);
    } else if (value instanceof Type) {
      putType((Type) value);
    } else if (value instanceof zz.org.objectweb.asm.Type) {
      putType((zz.org.objectweb.asm.Type) value);
    } else if (value instanceof TypePath) {
      putTypePath((TypePath) value);
    } else if (value instanceof zz.org.objectweb.asm.TypePath) {
      putTypePath((zz.org.objectweb.asm.TypePath) value);
    } else if (value instanceof ConstantDynamic) {
      putConstantDynamic((ConstantDynamic) value);
    } else if (value instanceof zz.org.objectweb.asm.ConstantDynamic) {
      putConstantDynamic((zz.org.objectweb.asm.ConstantDynamic) value);
    } else {
      // Any other type aborts hashing rather than being silently ignored.
      throw new IllegalArgumentException("value " + value);
    }
  }

  /**
   * Elements are written one by one without a count. Object[] recurses through putObjects, so
   * nested arrays are handled too.
   */
  private void putArray(Object value) {
    if (value instanceof byte[]) {
      putBytes((byte[]) value);
    } else if (value instanceof short[]) {
      for (short i : (short[]) value) {
        putShort(i);
      }
    } else if (value instanceof int[]) {
      putInts((int[]) value);
    } else if (value instanceof long[]) {
      for (long l : (long[]) value) {
        putLong(l);
      }
    } else if (value instanceof boolean[]) {
      for (boolean b : (boolean[]) value) {
        putBoolean(b);
      }
    } else if (value instanceof char[]) {
      for (char c : (char[]) value) {
        putShort(c);
      }
    } else if (value instanceof float[]) {
      for (float f : (float[]) value) {
        putFloat(f);
      }
    } else if (value instanceof double[]) {
      for (double d : (double[]) value) {
        putDouble(d);
      }
    } else if (value instanceof Object[]) {
      putObjects((Object[]) value);
    } else {
      throw new IllegalArgumentException("value " + value);
    }
  }

  void putTypePath(TypePath typePath) {
    if (typePath != null) {
      // The type path is hashed through its string form.
      putString(typePath.toString());
    }
  }

  void putTypePath(zz.org.objectweb.asm.TypePath typePath) {
    if (typePath != null) {
      putString(typePath.toString());
    }
  }

  void putHandle(Handle handle) {
    // The tag takes 4 bytes, followed by the owner, name and descriptor strings, and then one byte
    // for the interface flag. The handle must be non-null.
    putInt(handle.getTag());
    putString(handle.getOwner());
    putString(handle.getName());
    putString(handle.getDesc());
    putBoolean(handle.isInterface());
  }

  void putHandle(zz.org.objectweb.asm.Handle handle) {
    putInt(handle.getTag());
    putString(handle.getOwner());
    putString(handle.getName());
    putString(handle.getDesc());
    putBoolean(handle.isInterface());
  }

  void putLabel(Label label) {
    // The label's resolved bytecode offset is hashed, not the label object itself.
    if (label != null)
      putInt(label.getOffset());
  }

  void putLabel(zz.org.objectweb.asm.Label label) {
    if (label != null) {
      putInt(label.getOffset());
    }
  }

  void putLabels(Label... labels) {
    if (labels != null) {
      for (Label label : labels) {
        putLabel(label);
      }
    }
  }

  void putLabels(zz.org.objectweb.asm.Label... labels) {
    if (labels != null) {
      for (zz.org.objectweb.asm.Label label : labels) {
        putLabel(label);
      }
    }
  }

  private void putType(Type value) {
    final int typeSort = value.getSort();
    if (typeSort == Type.OBJECT) {
      putString(value.getInternalName());
    } else if (typeSort == Type.METHOD) {
      putString(value.getDescriptor());
    } else { // primitive or array
      putString(value.getDescriptor());
    }
  }

  private void putType(zz.org.objectweb.asm.Type value) {
    final int typeSort = value.getSort();
    if (typeSort == zz.org.objectweb.asm.Type.OBJECT) {
      putString(value.getInternalName());
    } else if (typeSort == zz.org.objectweb.asm.Type.METHOD) {
      putString(value.getDescriptor());
    } else { // primitive or array
      putString(value.getDescriptor());
    }
  }

  private void putConstantDynamic(ConstantDynamic constantDynamic) {
    // Writes the name, the descriptor and the bootstrap handle, then each bootstrap argument in
    // index order through putObject.
    putString(constantDynamic.getName());
    putString(constantDynamic.getDescriptor());
    putHandle(constantDynamic.getBootstrapMethod());
    for (int i = 0; i < constantDynamic.getBootstrapMethodArgumentCount(); i++) {
      putObject(constantDynamic.getBootstrapMethodArgument(i));
    }
  }

  private void putConstantDynamic(zz.org.objectweb.asm.ConstantDynamic constantDynamic) {
    putString(constantDynamic.getName());
    putString(constantDynamic.getDescriptor());
    putHandle(constantDynamic.getBootstrapMethod());
    for (int i = 0; i < constantDynamic.getBootstrapMethodArgumentCount(); i++) {
      putObject(constantDynamic.getBootstrapMethodArgument(i));
    }
  }
}
