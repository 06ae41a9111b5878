/*
 * Collects the module header and directives of a module-info class, then feeds them into a
 * ClassFileDigest. The add methods run while the module is read. Requires, exports, opens and
 * provides entries are wrapped in Directive objects and kept in ListPopulators built with a name
 * comparator. Package names and uses are kept as plain strings ordered naturally. digest reads
 * every list in a fixed order, so it must run after all adds.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.Comparator;

/**
 * The module of a module-info class, with its directives in sorted order.
 */
class ModuleData
    implements ClassFileData
{
  final String name;

  final int access;

  final String version;

  /**
   * This field is not set by the constructor. It stays null unless setMainClass is called before
   * digest.
   */
  private String mainClass;

  final ListPopulator<String> packageNames = new ListPopulator<String>(Comparator.<String>naturalOrder());

  final ListPopulator<Directive> requires = new ListPopulator<Directive>(Directive.COMPARATOR);

  final ListPopulator<Directive> exports = new ListPopulator<Directive>(Directive.COMPARATOR);

  final ListPopulator<Directive> opens = new ListPopulator<Directive>(Directive.COMPARATOR);

  final ListPopulator<String> uses = new ListPopulator<String>(Comparator.<String>naturalOrder());

  final ListPopulator<Directive> provides = new ListPopulator<Directive>(Directive.COMPARATOR);

  ModuleData(final String name, final int access, final String version) {
    this.name = name;
    this.access = access;
    this.version = version;
  }

  void setMainClass(final String mainClass) {
    this.mainClass = mainClass;
  }

  void addPackageName(final String packageName) {
    packageNames.add(packageName);
  }

  void addRequire(final String module, final int access, final String version) {
    requires.add(new Directive(module, access, version, null));
  }

  void addExport(final String packageName, final int access, final String... modules) {
    exports.add(new Directive(packageName, access, null, modules));
  }

  void addOpen(final String packageName, final int access, final String... modules) {
    opens.add(new Directive(packageName, access, null, modules));
  }

  void addUse(final String service) {
    uses.add(service);
  }

  void addProvide(final String service, final String... providers) {
    // A provides entry has no access flags or version, so it passes 0 and null. The providers
    // become the directive's targets.
    provides.add(new Directive(service, 0, null, providers));
  }

  @Override
  public void digest(final ClassFileDigest digest) {
    digest.putString(name);
    digest.putAccess(access);
    digest.putString(version);
    digest.putString(mainClass);
    digest.putStrings(packageNames);
    digest.putData(requires);
    digest.putData(exports);
    digest.putData(opens);
    digest.putStrings(uses);
    digest.putData(provides);
  }

  /**
   * A requires, exports, opens or provides directive: the module, package or service it names, its access and
   * version, and the modules or providers it lists.
   */
  private static class Directive
      implements ClassFileData
  {
    /**
     * Directives are ordered by name only, so two directives with the same name compare equal
     * whatever their access, version or targets.
     */
    static final Comparator<Directive> COMPARATOR = Comparator.comparing(d -> d.name);

    final String name;

    final int access;

    final String version;

    final String[] targets;

    Directive(final String name, final int access, final String version, final String[] targets) {
      this.name = name;
      this.access = access;
      this.version = version;
      this.targets = targets;
    }

    @Override
    public void digest(final ClassFileDigest digest) {
      digest.putString(name);
      digest.putAccess(access);
      digest.putString(version);
      // Targets go to putStringsSorted rather than putStrings. For requires, targets is null
      // because addRequire passes none.
      digest.putStringsSorted(targets);
    }
  }
}
