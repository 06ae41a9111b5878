/*
 * Turns an npm manifest file into CycloneDX content plus a module scan request describing its
 * dependency graph. process reads through NpmManifestFileReader, removes cyclic dependencies,
 * recursively drops packages the visitor excludes, serializes, and then builds the graph. Graph
 * building rereads the sibling package.json to find direct dependencies. It registers each direct
 * dependency's purl as direct. It then walks each dependency's requires, or its nested
 * dependencies when there are no requires, registering transitive purls as non-direct together
 * with their child ids. The path from a synthetic root is carried as a list so packages already on
 * that path are not expanded again.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;
import com.telralix.insight.scan.model.ItemContentType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.com.github.packageurl.PackageURLBuilder;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.lang3.StringUtils;

public class NpmPackageLockProcessor
{
  private final NpmDependencies.NpmDependenciesCycloneDxBomSerializer serializer;
  private final FileVisitor fileVisitor;
  private final NpmManifestFileReader npmManifestFileReader;
  private final Logger log;

  public NpmPackageLockProcessor(final FileVisitor fileVisitor,
      final NpmManifestFileReader npmManifestFileReader)
  {
    this.fileVisitor = fileVisitor;
    // Logs through the visitor's logger rather than one of its own.
    this.log = fileVisitor.log;
    this.npmManifestFileReader = npmManifestFileReader;
    this.serializer = new NpmDependencies.NpmDependenciesCycloneDxBomSerializer();
  }

  public ManifestProcessResult process(final TFile file) {
    log.debug("Processing npm file: {}", file.getAbsolutePath());
    final ManifestProcessResult result = new ManifestProcessResult();
    NpmDependencies npmDependencies = npmManifestFileReader.read(file, fileVisitor);
    // When the reader yields null or no dependencies, the result keeps its default content and
    // moduleScanRequest values.
    if (npmDependencies != null && npmDependencies.dependencies != null
        && !npmDependencies.dependencies.isEmpty())
    {
      // Cycles and excluded packages are removed before serializing, so neither the content nor
      // the graph includes them.
      NpmDependencies.filterCyclicDependencies(npmDependencies);
      filterSensitiveContent(npmDependencies.dependencies);
      result.content = serializer.serialize(npmDependencies);
      result.moduleScanRequest = deriveDependencyGraph(npmDependencies, file);
    }
    return result;
  }

  private ModuleScanRequest deriveDependencyGraph(final NpmDependencies npmDependencies,
      final TFile file)
  {
    ModuleScanRequest scanRequest = new ModuleScanRequest(fileVisitor.getScanSession());
    scanRequest.setBasedir(file.getParentFile());

    JavascriptScannerResult packageJsonContents = (new JavascriptPackageJsonProcessor())
        .readPackageJsonGivenSibling(file, fileVisitor.shouldScanFile());
    Map<String, String> directDependencies = NpmManifestFileReader
        .getDirectDependencies(packageJsonContents);
    // No graph is produced, and the request built above is discarded, when the root name or
    // version is blank or package.json lists no direct dependencies.
    if (StringUtils.isAnyBlank(npmDependencies.name, npmDependencies.version)
        || directDependencies == null || directDependencies.isEmpty())
    {
      return null;
    }
    final String purl = getPurl(npmDependencies.name, npmDependencies.version);
    scanRequest.setModule(purl, ItemContentType.NPM_FILE.format, file);

    addDependencies(scanRequest, directDependencies, npmDependencies);
    return scanRequest;
  }

  private void addDependencies(final ModuleScanRequest request,
      final Map<String, String> directDependencies, final NpmDependencies npmDependencies)
  {
    // Direct dependencies are chosen with the same matching the reader uses for lock-file
    // filtering.
    Set<NpmDependency> directs = npmDependencies.dependencies.stream()
        .filter(npmDependency -> directDependencies.entrySet().stream()
            .anyMatch(directDependency -> NpmManifestFileReader
                .npmDependencyMatchesDirectDependency(npmDependency, directDependency)))
        .collect(Collectors.toSet());
    // The synthetic root holds every top-level dependency and starts every chain, so
    // getTransitiveDependency can fall back to top-level entries when no nearer ancestor has a
    // match.
    NpmDependency root = new NpmDependency(npmDependencies.name, npmDependencies.version);
    root.dependencies.addAll(npmDependencies.dependencies);
    for (NpmDependency dependency : directs) {
      String id = getPurl(dependency.packageId, dependency.version);
      // A direct dependency whose coordinates do not form a valid purl is skipped together with
      // its whole subtree.
      if (id == null) {
        continue;
      }
      List<NpmDependency> dependencyChain = new ArrayList<NpmDependency>();
      dependencyChain.add(root);
      dependencyChain.add(dependency);
      List<String> childIds = addChildDependencies(request, dependencyChain);
      request.addDependency(id, true, childIds);
    }
  }

  private List<String> addChildDependencies(final ModuleScanRequest request,
      final List<NpmDependency> dependencyChain)
  {
    // Works on the last element of the chain. Each requires entry is resolved by name and range,
    // searching outward from the nearest ancestor. Requirements that cannot be resolved are
    // dropped silently.
    final NpmDependency dependency = dependencyChain.get(dependencyChain.size() - 1);
    List<String> childIds = new ArrayList<String>();
    if (!dependency.requires.isEmpty()) {
      for (Map.Entry<String, String> dep : dependency.requires.entrySet()) {
        NpmDependency transitive = getTransitiveDependency(dependencyChain,
            new NpmDependency(dep.getKey(), dep.getValue()));
        if (transitive != null) {
          // A package already on the chain with the same id and version is replaced by a copy
          // holding only id, version and specifiers, so the original's requires and nested
          // dependencies are not walked again. For example, a -> b -> a ends with a as a leaf
          // under b.
          if (containsDependency(dependencyChain, transitive)) {
            transitive = copyWithoutChildren(transitive);
          }
          // Each child gets its own copy of the chain, so siblings never see each other's entries
          // as ancestors.
          List<NpmDependency> childDependencyChain = new ArrayList<NpmDependency>(dependencyChain);
          childDependencyChain.add(transitive);
          addChildDependencyToModuleScanRequest(request, childDependencyChain, childIds,
              transitive);
        }
      }
    }
    else {
      dependency.dependencies.forEach(d -> {
        NpmDependency transitive = d;
        if (containsDependency(dependencyChain, d)) {
          transitive = copyWithoutChildren(transitive);
        }
        List<NpmDependency> childDependencyChain = new ArrayList<NpmDependency>(dependencyChain);
        childDependencyChain.add(transitive);
        addChildDependencyToModuleScanRequest(request, childDependencyChain, childIds, transitive);
      });
    }
    return childIds;
  }

  private boolean containsDependency(final List<NpmDependency> dependencies,
      final NpmDependency dependency)
  {
    // Matches on packageId and version only; specifiers are ignored.
    return dependencies.stream().anyMatch(
        n -> n.packageId.equals(dependency.packageId) && n.version.equals(dependency.version));
  }

  private NpmDependency copyWithoutChildren(final NpmDependency npmDependency) {
    NpmDependency copy = new NpmDependency(npmDependency.packageId, npmDependency.version);
    copy.specifiers.addAll(npmDependency.specifiers);
    return copy;
  }

  private void addChildDependencyToModuleScanRequest(final ModuleScanRequest request,
      final List<NpmDependency> dependencyChain, final List<String> siblingIds,
      final NpmDependency dependency)
  {
    // Children are registered before their parent because the recursive call runs first. The id
    // joins the sibling list only when its purl could be built.
    String id = getPurl(dependency.packageId, dependency.version);
    if (id != null) {
      siblingIds.add(id);
      List<String> childIds = addChildDependencies(request, dependencyChain);
      request.addDependency(id, false, childIds);
    }
  }

  private NpmDependency getTransitiveDependency(final List<NpmDependency> dependencyChain,
      final NpmDependency requiredDep)
  {
    NpmDependency dependency = null;
    // Searches from the end of the chain toward the root and returns the first matching nested
    // dependency. For example, with chain [root, a, b] and b requiring c@^1, b's nested
    // dependencies are checked first, then a's, then root's.
    for (int i = dependencyChain.size() - 1; i >= 0; i--) {
      dependency = dependencyChain.get(i).dependencies.stream()
          .filter(d -> NpmManifestFileReader.matchesDependency(d, requiredDep)).findFirst()
          .orElse(null);
      if (dependency != null) {
        break;
      }
    }
    return dependency;
  }

  /**
   * Builds a canonical purl typed by ItemContentType.NPM_FILE.format; malformed coordinates are
   * logged and give null, which callers treat as skip.
   */
  private String getPurl(final String packageId, final String version) {
    try {
      return PackageURLBuilder.aPackageURL().withType(ItemContentType.NPM_FILE.format).withName(
          packageId).withVersion(version).build().canonicalize();
    }
    catch (MalformedPackageURLException e) {
      log.debug("Invalid coordinates found in the npm file", e);
      return null;
    }
  }

  /**
   * Excluded packages are removed through the iterator, which also drops their nested subtree;
   * kept packages have their nested sets filtered recursively.
   */
  private void filterSensitiveContent(Set<NpmDependency> npmDependencies) {
    Iterator<NpmDependency> iterator = npmDependencies.iterator();
    while (iterator.hasNext()) {
      NpmDependency npmDependency = iterator.next();
      if (!fileVisitor.includeResourceName(npmDependency.packageId)) {
        log.debug("Not including npm dependency '{}'", npmDependency.packageId);
        iterator.remove();
      }
      else if (!npmDependency.dependencies.isEmpty()) {
        filterSensitiveContent(npmDependency.dependencies);
      }
    }
  }

}
