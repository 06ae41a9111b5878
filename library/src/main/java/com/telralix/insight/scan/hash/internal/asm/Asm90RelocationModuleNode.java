/*
 * Collects a module declaration into an ASM 9 ModuleNode while rewriting names through Relocation.
 * Module names take dotted-name normalization, while packages, services, providers and the main
 * class take internal-name normalization.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.Opcodes;
import zz.org.objectweb.asm.tree.ModuleNode;

/**
 * Module node that normalizes relocated module, package and class names while visiting.
 */
public class Asm90RelocationModuleNode
    extends ModuleNode
{
  public Asm90RelocationModuleNode(final String name, final int access, final String version) {
    // The five list arguments start out null and are filled by the base visit methods as
    // directives arrive.
    super(
        Opcodes.ASM9,
        Relocation.normalizeDottedName(name),
        access, version, null, null, null, null, null);
  }

  @Override
  public void visitMainClass(String mainClass) {
    super.visitMainClass(Relocation.normalizeName(mainClass));
  }

  @Override
  public void visitPackage(String packaze) {
    super.visitPackage(Relocation.normalizeName(packaze));
  }

  @Override
  public void visitExport(String packaze, int access, String... modules) {
    // Target module names are rewritten in the caller's array in place before the package is
    // normalized.
    normalizeModules(modules);
    super.visitExport(Relocation.normalizeName(packaze), access, modules);
  }

  @Override
  public void visitOpen(String packaze, int access, String... modules) {
    normalizeModules(modules);
    super.visitOpen(Relocation.normalizeName(packaze), access, modules);
  }

  /**
   * A null array, as for a directive with no target modules, is skipped.
   */
  private void normalizeModules(String... modules) {
    if (modules != null) {
      for (int i = 0; i < modules.length; i++) {
        modules[i] = Relocation.normalizeDottedName(modules[i]);
      }
    }
  }

  @Override
  public void visitProvide(String service, String... providers) {
    // Providers are rewritten in place. Unlike export and open, this path needs a non-null
    // providers array.
    for (int i = 0; i < providers.length; i++) {
      providers[i] = Relocation.normalizeName(providers[i]);
    }
    super.visitProvide(Relocation.normalizeName(service), providers);
  }

  @Override
  public void visitRequire(String module, int access, String version) {
    // The required module's version string is not relocated.
    super.visitRequire(Relocation.normalizeDottedName(module), access, version);
  }

  @Override
  public void visitUse(String service) {
    super.visitUse(Relocation.normalizeName(service));
  }
}
