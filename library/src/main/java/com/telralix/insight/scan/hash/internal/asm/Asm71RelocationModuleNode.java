/*
 * A module tree node whose module, package, class and service names pass through Relocation as
 * they are visited. Module names are dotted, so they use normalizeDottedName; package and class
 * names are internal names and use normalizeName. Asm71RelocationClassNode creates it in
 * visitModule and stores it as the class's module.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.v71.Opcodes;
import zz.org.objectweb.asm.v71.tree.ModuleNode;

public class Asm71RelocationModuleNode
    extends ModuleNode
{

  public Asm71RelocationModuleNode(String name, int access, String version) {
    // The module name is normalized once here; the five nulls are the requires, exports, opens,
    // uses and provides lists, which start empty and are filled by the visit callbacks.
    super(Opcodes.ASM7, Relocation.normalizeDottedName(name), access, version, null, null, null, null, null);
  }

  @Override
  public void visitMainClass(final String mainClass) {
    super.visitMainClass(Relocation.normalizeName(mainClass));
  }

  @Override
  public void visitPackage(final String packageName) {
    super.visitPackage(Relocation.normalizeName(packageName));
  }

  /**
   * Normalizes the package and module names.
   *
   * @param modules the correspondent modules, or null
   */
  @Override
  public void visitExport(final String packageName, final int access, final String... modules) {
    // normalizeModules rewrites the caller's array in place, so the same array, now holding
    // normalized names, is what super stores.
    normalizeModules(modules);
    super.visitExport(Relocation.normalizeName(packageName), access, modules);
  }

  /**
   * Normalizes the package and module names.
   *
   * @param modules the correspondent modules, or null
   */
  @Override
  public void visitOpen(final String packageName, final int access, final String... modules) {
    normalizeModules(modules);
    super.visitOpen(Relocation.normalizeName(packageName), access, modules);
  }

  /**
   * A null array stands for an unqualified export or open and is left as null.
   */
  private void normalizeModules(final String... modules) {
    if (modules != null) {
      for (int i = 0; i < modules.length; i++) {
        modules[i] = Relocation.normalizeDottedName(modules[i]);
      }
    }
  }

  @Override
  public void visitProvide(final String service, final String... providers) {
    // Provider class names are rewritten in place in the array that super then stores.
    for (int i = 0; i < providers.length; i++) {
      providers[i] = Relocation.normalizeName(providers[i]);
    }
    super.visitProvide(Relocation.normalizeName(service), providers);
  }

  @Override
  public void visitRequire(final String module, final int access, final String version) {
    super.visitRequire(Relocation.normalizeDottedName(module), access, version);
  }

  @Override
  public void visitUse(final String service) {
    super.visitUse(Relocation.normalizeName(service));
  }
}
