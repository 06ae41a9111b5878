package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.de.schlichtherle.truezip.file.TFile;

/**
 * The base of the yarn.lock readers: a subclass parses the lock file's blocks, this class links each package to the
 * packages it depends on and keeps the direct dependencies of the package.json beside the lock file.
 */
abstract class AbstractYarnLockFileReader
    implements NpmManifestFileReader
{
  private static final Logger log = LoggerFactory.getLogger(AbstractYarnLockFileReader.class);

  /**
   * Parses the lock file.
   *
   * @param npmDependencyByNameSpecifier filled with the package of each {@code name@specifier} of a block
   * @param directByNameSpecifier filled with the {@code name@specifier} entries that each block depends on
   * @param dependencies filled with the package of every block
   */
  abstract void parseDependencyData(Map<String, NpmDependency> npmDependencyByNameSpecifier,
                                    Map<String, List<String>> directByNameSpecifier,
                                    Set<NpmDependency> dependencies);

  @Override
  public NpmDependencies read(final TFile file, final FileVisitor fileVisitor) {
    Map<String, NpmDependency> npmDependencyByNameSpecifier = new HashMap<>();
    Map<String, List<String>> directByNameSpecifier = new HashMap<>();
    Set<NpmDependency> dependencies = new LinkedHashSet<>();

    parseDependencyData(npmDependencyByNameSpecifier, directByNameSpecifier, dependencies);

    for (Entry<String, NpmDependency> entry : npmDependencyByNameSpecifier.entrySet()) {
      for (String childNameSpecifier : directByNameSpecifier.get(entry.getKey())) {
        NpmDependency child = npmDependencyByNameSpecifier.get(childNameSpecifier);
        if (child == null) {
          log.debug("no dependency details found for specifier {} in manifest {}", childNameSpecifier, file);
        }
        else {
          entry.getValue().dependencies.add(child);
        }
      }
    }

    return createNpmDependenciesFilteredByPackageJson(file, fileVisitor, dependencies);
  }
}
