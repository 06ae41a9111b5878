/*
 * Copies each part of a module declaration, such as main class, packages, requires, exports,
 * opens, uses and provides, unchanged into the ModuleData that Asm90ClassVisitor set on its
 * ClassData. It performs no name normalization itself; any rewriting has to happen before this
 * visitor is reached.
 */
package com.telralix.insight.scan.hash.internal.asm;

import zz.org.objectweb.asm.ModuleVisitor;

/**
 * ASM 9.0 {@link ModuleVisitor}
 */
public class Asm90ModuleVisitor
    extends ModuleVisitor
{
  /**
   * The ModuleData returned by classData.setModule; all callbacks write into this one object.
   */
  private final ModuleData moduleData;

  Asm90ModuleVisitor(final int api, final ModuleData moduleData) {
    super(api);
    this.moduleData = moduleData;
  }

  @Override
  public void visitMainClass(final String mainClass) {
    moduleData.setMainClass(mainClass);
  }

  @Override
  public void visitPackage(final String packageName) {
    moduleData.addPackageName(packageName);
  }

  @Override
  public void visitRequire(final String module, final int access, final String version) {
    // The version may be null when the required module carries no version, and is passed as given.
    moduleData.addRequire(module, access, version);
  }

  @Override
  public void visitExport(final String packageName, final int access, final String... modules) {
    // For an unqualified export or open, ASM passes null as modules, and that null reaches
    // ModuleData unchanged.
    moduleData.addExport(packageName, access, modules);
  }

  @Override
  public void visitOpen(final String packageName, final int access, final String... modules) {
    moduleData.addOpen(packageName, access, modules);
  }

  @Override
  public void visitUse(final String service) {
    moduleData.addUse(service);
  }

  @Override
  public void visitProvide(final String service, final String... providers) {
    // The providers array goes to ModuleData as given, in declaration order.
    moduleData.addProvide(service, providers);
  }
}
