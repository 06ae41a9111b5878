/*
 * Models an npm project's name, version, lockfile version and dependency tree of NpmDependency
 * nodes. The tree is read from npm lock JSON, either the nested "dependencies" form of lockfile
 * version 1 or the flat, path-keyed "packages" form of later versions. It is written as nested
 * JSON or as a CycloneDX 1.3 XML BOM and read back from a BOM. The packages reader shares one node
 * per name@version, so the result can be a graph with cycles. The static helpers replace cycle
 * edges with childless copies and flatten the tree into a list.
 */
package com.telralix.insight.scan.manifest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.com.github.packageurl.PackageURLBuilder;
import zz.com.google.gson.JsonElement;
import zz.com.google.gson.JsonNull;
import zz.com.google.gson.JsonObject;
import zz.com.google.gson.JsonPrimitive;
import zz.org.cyclonedx.BomGeneratorFactory;
import zz.org.cyclonedx.BomParserFactory;
import zz.org.cyclonedx.CycloneDxSchema;
import zz.org.cyclonedx.generators.xml.BomXmlGenerator;
import zz.org.cyclonedx.model.Bom;
import zz.org.cyclonedx.model.Component;
import zz.org.cyclonedx.model.Metadata;
import zz.org.cyclonedx.parsers.Parser;

public final class NpmDependencies {

    private static final String NAME_FIELD = "name";
    private static final String VERSION_FIELD = "version";
    private static final String DEPENDENCIES_FIELD = "dependencies";
    private static final String DEV_FIELD = "dev";
    private static final String OPTIONAL_FIELD = "optional";
    private static final String DEV_OPTIONAL_FIELD = "devOptional";
    private static final String REQUIRES_FIELD = "requires";
    private static final String PACKAGES_FIELD = "packages";
    private static final String LOCKFILE_VERSION_FIELD = "lockfileVersion";
    private static final String PEER_DEPENDENCIES_FIELD = "peerDependencies";
    private static final String PEER_DEPENDENCIES_META_FIELD = "peerDependenciesMeta";

    public static class NpmDependenciesCycloneDxBomSerializer {
        /**
         * Puts the project's name and version in the BOM metadata, adds each reachable dependency
         * once as a library component keyed by its canonical package URL, and renders version 1.3
         * XML; any exception is rethrown as a RuntimeException.
         */
        public String serialize(
                final NpmDependencies npmDependencies
        ) {
            try {
                final Bom bom = new Bom();
                //set the metadata component
                final Component rootComponent = new Component();
                rootComponent.setType(Component.Type.APPLICATION);
                rootComponent.setName(npmDependencies.name);
                rootComponent.setVersion(npmDependencies.version);

                final Metadata metadata = new Metadata();
                // No timestamp in the metadata
                metadata.setTimestamp(null);
                metadata.setComponent(rootComponent);

                bom.setMetadata(metadata);

                // The LinkedHashMap keeps components in depth-first discovery order and merges
                // nodes that share a package URL.
                final Map<String, Component> componentByPurl = new LinkedHashMap<>();
                for (final NpmDependency npmDependency : npmDependencies.dependencies) {
                    populateComponentByPurl(componentByPurl, npmDependency);
                }

                componentByPurl.values().forEach(bom::addComponent);

                final BomXmlGenerator xmlGenerator = BomGeneratorFactory.createXml(CycloneDxSchema.Version.VERSION_13, bom);
                xmlGenerator.generate();

                return xmlGenerator.toXmlString();
            }
            catch (final Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        private void populateComponentByPurl(
                final Map<String, Component> componentByPurl,
                final NpmDependency npmDependency
        ) {
            final String purl = toPurl(npmDependency);
            if (purl == null) {
                return;
            }

            // A node is put in the map before its children are visited, so this check also stops
            // the recursion when the graph has a cycle.
            if (!componentByPurl.containsKey(purl)) {
                final Component component = new Component();
                component.setType(Component.Type.LIBRARY);
                component.setName(npmDependency.packageId);
                component.setVersion(npmDependency.version);

                componentByPurl.put(purl, component);

                for (final NpmDependency child : npmDependency.dependencies) {
                    populateComponentByPurl(componentByPurl, child);
                }
            }
        }

        private String toPurl(final NpmDependency npmDependency) {
            try {
                return PackageURLBuilder
                    .aPackageURL()
                    .withType("npm")
                    .withName(npmDependency.packageId)
                    .withVersion(npmDependency.version)
                    .build()
                    .canonicalize();
            }
            catch (final MalformedPackageURLException e) {
                return null;
            }
        }
    }

    public static class NpmDependenciesCycloneDxBomDeserializer {
        /**
         * The parser is chosen from the bytes themselves. Every BOM component becomes a top-level
         * dependency with no children, lockfileVersion stays null, and a BOM without a metadata
         * component ends in a RuntimeException.
         */
        public NpmDependencies deserialize(
                final String xml
        ) {
            try {
                final byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
                final Parser parser = BomParserFactory.createParser(bytes);
                final Bom bom = parser.parse(bytes);

                final Component rootComponent = bom.getMetadata().getComponent();

                final NpmDependencies npmDependencies = new NpmDependencies();
                npmDependencies.name = rootComponent.getName();
                npmDependencies.version = rootComponent.getVersion();

                if (bom.getComponents() != null) {
                    for (final Component component : bom.getComponents()) {
                        npmDependencies.dependencies.add(new NpmDependency(component.getName(), component.getVersion()));
                    }
                }

                return npmDependencies;
            }
            catch (final Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

    }

    public static class NpmDependenciesSerializer {
        /**
         * A null source gives an empty object, and an empty dependency set omits the
         * "dependencies" key.
         */
        public JsonElement serialize(final NpmDependencies src) {
            final JsonObject result = new JsonObject();
            if (src == null) {
                return result;
            }

            addElementIfNotNull(result, src.name, NAME_FIELD);
            addElementIfNotNull(result, src.version, VERSION_FIELD);

            if (!src.dependencies.isEmpty()) {
                final JsonObject packages = new JsonObject();
                // Entries are keyed by name: a version that another package depends on does not replace one already written
                final Set<NpmDependency> nested = src.dependencies.stream()
                    .flatMap(npmDependency -> npmDependency.dependencies.stream()).collect(Collectors.toSet());
                for (final NpmDependency npmDependency : src.dependencies) {
                    if (!packages.has(npmDependency.packageId) || !nested.contains(npmDependency)) {
                        // Each root starts with an empty path set.
                        addPackage(new HashSet<>(), packages, npmDependency);
                    }
                }

                result.add(DEPENDENCIES_FIELD, packages);
            }

            return result;
        }

        private void addElementIfNotNull(
                final JsonObject result,
                final String value,
                final String fieldName
        ) {
            if (value != null) {
                result.add(fieldName, new JsonPrimitive(value));
            }
        }

        /**
         * Depth-first writer. processed holds the nodes on the current path and is copied for each
         * child, so a package can appear in several branches, but one that recurs among its own
         * descendants is skipped. This cuts cycles.
         */
        private void addPackage(
                final Set<NpmDependency> processed,
                final JsonObject packages,
                final NpmDependency npmDependency
        ) {
            if (!processed.add(npmDependency)) {
                return;
            }

            final JsonObject packageObject = new JsonObject();
            packageObject.addProperty(VERSION_FIELD, npmDependency.version);

            if (!npmDependency.dependencies.isEmpty()) {
                final JsonObject childrenPackages = new JsonObject();
                for (NpmDependency childNpmDependency : npmDependency.dependencies) {
                    addPackage(new HashSet<>(processed), childrenPackages, childNpmDependency);
                }

                packageObject.add(DEPENDENCIES_FIELD, childrenPackages);
            }

            // The object is added after its children are built, and an existing entry with the
            // same packageId is replaced.
            packages.add(npmDependency.packageId, packageObject);
        }
    }

    public static class NpmDependenciesDeserializer {
        /**
         * A missing lockfileVersion counts as 1. Versions 1 and below read the nested
         * "dependencies" tree and higher versions read the flat "packages" map; if the chosen key
         * is missing, the dependency set stays empty.
         */
        public NpmDependencies deserialize(
            final JsonElement json
        ) {
            final NpmDependencies npmDependencies = new NpmDependencies();

            final JsonElement nameElement = json.getAsJsonObject().get(NAME_FIELD);
            if (nameElement != null) {
                npmDependencies.name = nameElement.getAsString();
            }

            final JsonElement versionElement = json.getAsJsonObject().get(VERSION_FIELD);
            if (versionElement != null) {
                npmDependencies.version = versionElement.getAsString();
            }

            final JsonElement lockfileVersionElement = json.getAsJsonObject().get(LOCKFILE_VERSION_FIELD);

            // getAsInt throws if the value is not numeric.
            final int lockfileVersion = lockfileVersionElement == null ? 1 : lockfileVersionElement.getAsInt();

            npmDependencies.lockfileVersion = lockfileVersion;

            if (lockfileVersion <= 1) {
                final JsonElement dependenciesElement = json.getAsJsonObject().get(DEPENDENCIES_FIELD);
                if (dependenciesElement != null) {
                    npmDependencies.dependencies = deserializeDependencies(dependenciesElement);
                }
            }
            else {
                final JsonElement packagesElement = json.getAsJsonObject().get(PACKAGES_FIELD);
                if (packagesElement != null) {
                    npmDependencies.dependencies = deserializePackages(packagesElement);
                }
            }

            return npmDependencies;
        }

        /**
         * Maps each required package name to its value, which must be a JSON primitive; the result
         * is kept on the node but is not used to link children.
         */
        private Map<String, String> deserializeRequires(final JsonElement requiresElement) {
            final Map<String, String> requires = new HashMap<>();

            final JsonObject requiresObject = requiresElement.getAsJsonObject();
            for (final Map.Entry<String, JsonElement> require : requiresObject.entrySet()) {
                requires.put(require.getKey(), require.getValue().getAsString());
            }

            return requires;
        }

        /**
         * A package is left out when any one of dev, devOptional or optional is true.
         */
        private boolean isOptionalOrDevDependency(final JsonObject packageObject) {
            if (packageObject.get(DEV_FIELD) != null && packageObject.get(DEV_FIELD).getAsBoolean()) {
                return true;
            }
            if (packageObject.get(DEV_OPTIONAL_FIELD) != null && packageObject.get(DEV_OPTIONAL_FIELD).getAsBoolean()) {
                return true;
            }
            return packageObject.get(OPTIONAL_FIELD) != null && packageObject.get(OPTIONAL_FIELD).getAsBoolean();
        }

        /**
         * Keys are install paths such as "node_modules/a/node_modules/b", and the empty key is the
         * root project, which is skipped. Nodes are shared through allNpmDependencies keyed by
         * name@version, so a child created while resolving an earlier package is the same object
         * that gets its own children here. The returned set holds every kept package, not only
         * top-level ones.
         */
        private Set<NpmDependency> deserializePackages(final JsonElement packagesElement) {
            final Map<String, NpmDependency> allNpmDependencies = new LinkedHashMap<>();
            final Set<NpmDependency> npmDependencies = new LinkedHashSet<>();

            final JsonObject packagesObject = packagesElement.getAsJsonObject();
            for (final String packagePath : packagesObject.keySet()) {
                if ((packagePath == null) || packagePath.isEmpty()) {
                    continue;
                }

                final JsonObject packageObject = packagesObject.get(packagePath).getAsJsonObject();

                if (isOptionalOrDevDependency(packageObject)) {
                    continue;
                }

                final JsonElement versionElement = packageObject.get(VERSION_FIELD);
                // Packages with a missing, null or empty version are skipped entirely, including
                // their children.
                final String version = versionElement == null || versionElement instanceof JsonNull ? null : versionElement.getAsString();
                if ((version == null) || version.isEmpty()) {
                    continue;
                }

                final String packageId = extractPackageIdFromPath(packagePath);
                // If a child reference created this node earlier, it is reused, so the node gets
                // its children here.
                final NpmDependency npmDependency = allNpmDependencies.computeIfAbsent(
                        packageId + "@" + version,
                        key -> new NpmDependency(packageId, version));

                final JsonElement childrenDependenciesElement = packageObject.get(DEPENDENCIES_FIELD);
                if (childrenDependenciesElement != null) {
                    npmDependency.dependencies.addAll(deserializePackagesDependencies(
                            packagePath, packagesObject, childrenDependenciesElement, allNpmDependencies));
                }

                final JsonElement childrenPeerDependenciesElement = packageObject.get(PEER_DEPENDENCIES_FIELD);

                if (childrenPeerDependenciesElement != null) {
                    final JsonElement childrenPeerDependenciesMetaElement = packageObject.get(PEER_DEPENDENCIES_META_FIELD);
                    // Peer dependencies become children too, except those flagged optional in
                    // peerDependenciesMeta.
                    final JsonElement peerDependencyToProcess =
                        childrenPeerDependenciesMetaElement == null
                            ? childrenPeerDependenciesElement
                            : filterOutOptionalPeerDependencies(
                                childrenPeerDependenciesElement, childrenPeerDependenciesMetaElement);

                    npmDependency.dependencies.addAll(deserializePackagesDependencies(
                            packagePath, packagesObject, peerDependencyToProcess, allNpmDependencies));
                }

                npmDependencies.add(npmDependency);
            }

            return npmDependencies;
        }

        /**
         * Returns a copy of the peer map without the names whose meta entry is an object with a
         * primitive "optional" that is true. Example: peers {x, y} with meta {"y": {"optional":
         * true}} gives {x}.
         */
        private JsonElement filterOutOptionalPeerDependencies(
                final JsonElement childrenPeerDependenciesElement,
                final JsonElement childrenPeerDependenciesMetaElement) {
            final Set<String> optionalChildrenPeerDependenciesElements =
                childrenPeerDependenciesMetaElement
                    .getAsJsonObject()
                    .entrySet()
                    .stream()
                    .filter((Map.Entry<String,JsonElement> e) -> {
                        final JsonElement value = e.getValue();
                        if (value != null && value.isJsonObject()) {
                            final JsonElement optional = value.getAsJsonObject().get(OPTIONAL_FIELD);
                            if (optional != null && optional.isJsonPrimitive()){
                                return optional.getAsBoolean();
                            }
                            return false;
                        }
                        return false;
                    })
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());

            final JsonObject filteredChildrenPeerDependenciesElement = new JsonObject();
            childrenPeerDependenciesElement
                .getAsJsonObject()
                .entrySet()
                .stream()
                .filter(e ->  !optionalChildrenPeerDependenciesElements.contains(e.getKey()))
                .forEach(e -> filteredChildrenPeerDependenciesElement.add(e.getKey(), e.getValue()));

            return filteredChildrenPeerDependenciesElement;
        }

        /**
         * Only the names in the map are used. Each name is resolved through extractVersion to the
         * installed version, and names that do not resolve are skipped.
         */
        private Collection<NpmDependency> deserializePackagesDependencies(
            final String packagePath,
            final JsonObject packagesObject,
            final JsonElement packageDependenciesElement,
            final Map<String, NpmDependency> allNpmDependencies
        ) {
            final Set<NpmDependency> npmDependencies = new LinkedHashSet<>();

            final JsonObject packagesDependenciesObject = packageDependenciesElement.getAsJsonObject();
            for (String packageId : packagesDependenciesObject.keySet()) {
                final String version = extractVersion(packagePath, packagesObject, packageId);
                if (version == null) {
                    continue;
                }

                final NpmDependency npmDependency = allNpmDependencies.computeIfAbsent(
                        packageId + "@" + version,
                        key -> new NpmDependency(packageId, version));

                npmDependencies.add(npmDependency);
            }

            return npmDependencies;
        }

        /**
         * Looks for the package in the nearest node_modules first and then moves outward. Example:
         * path "node_modules/a/node_modules/b" and id "c" splits into "", "/a/", "/b" and tries
         * "node_modules/a/node_modules/b/node_modules/c", then "node_modules/a/node_modules/c",
         * then "node_modules/c". It returns the first version found, or null if none has one.
         */
        private String extractVersion(
                final String packagePath,
                final JsonObject packagesObject,
                final String packageId
        ) {
            final List<String> packagePathSplit = Arrays.asList(packagePath.split("node_modules"));

            for (int i = packagePathSplit.size(); i >= 1; i--) {
                String dependencyPackagePath = String.join(
                    "node_modules", packagePathSplit.subList(0, i));

                dependencyPackagePath = dependencyPackagePath
                        + (dependencyPackagePath.endsWith("/") ? "" : "/")
                        + "node_modules/" + packageId;
                // Strips the leading slash that the empty first segment produces at the root
                // level, as in "/node_modules/c".
                dependencyPackagePath = dependencyPackagePath.substring(dependencyPackagePath.startsWith("/") ? 1 : 0);

                final JsonElement dependencyPackageObject = packagesObject.get(dependencyPackagePath);
                if ((dependencyPackageObject != null) && (dependencyPackageObject.getAsJsonObject().get(VERSION_FIELD) != null)) {
                    return dependencyPackageObject.getAsJsonObject().get(VERSION_FIELD).getAsString();
                }
            }

            return null;
        }

        private String extractPackageIdFromPath(String packagePath) {
            final String nodeModulesWithForwardSlash = "node_modules/";
            final int index = packagePath.lastIndexOf(nodeModulesWithForwardSlash);
            if (index == -1) {
                return packagePath;
            }

            return packagePath.substring(index + nodeModulesWithForwardSlash.length());
        }

        /**
         * Lockfile version 1 nests children inside each entry, so recursion gives a fresh node per
         * entry with no sharing and no cycles. Only dev entries are skipped here, not optional
         * ones.
         */
        private Set<NpmDependency> deserializeDependencies(final JsonElement dependenciesElement) {
            final Set<NpmDependency> npmDependencies = new LinkedHashSet<>();

            final JsonObject dependenciesObject = dependenciesElement.getAsJsonObject();
            for (String packageId : dependenciesObject.keySet()) {
                if ((packageId == null) || packageId.isEmpty()) {
                    continue;
                }

                final JsonObject packageObject = dependenciesObject.get(packageId).getAsJsonObject();
                if (packageObject.get(DEV_FIELD) != null && packageObject.get(DEV_FIELD).getAsBoolean()) {
                    continue;
                }

                final JsonElement versionElement = packageObject.get(VERSION_FIELD);
                final String version = versionElement == null || versionElement instanceof JsonNull ? null : versionElement.getAsString();
                if ((version == null) || version.isEmpty()) {
                    continue;
                }

                final NpmDependency npmDependency = new NpmDependency(packageId, version);

                final JsonElement requiresElement = packageObject.get(REQUIRES_FIELD);
                if (requiresElement != null) {
                    npmDependency.requires.putAll(deserializeRequires(requiresElement));
                }

                final JsonElement childrenDependenciesElement = packageObject.get(DEPENDENCIES_FIELD);
                if (childrenDependenciesElement != null) {
                    npmDependency.dependencies.addAll(deserializeDependencies(childrenDependenciesElement));
                }

                npmDependencies.add(npmDependency);
            }

            return npmDependencies;
        }
    }

    /**
     * Changes the given object's dependency graph in place.
     */
    public static void filterCyclicDependencies(final NpmDependencies npmDependencies) {
        filterCyclicDependencies(npmDependencies.dependencies);
    }

    public static void filterCyclicDependencies(final Set<NpmDependency> npmDependencies) {
        for (final NpmDependency npmDependency : npmDependencies) {
            // Each root starts with an empty path.
            removeCyclicDependencies(new HashSet<>(), npmDependency);
        }
    }

    /*
     This method removes cyclic dependencies from NpmDependency objects and replaces
     them with a leaf.

     It makes a depth-first traverse in order to find cyclic dependencies using the "processed" set;
     all packages in the path will be put in this set, if a package has already been processed
     then a cyclic dependency has been found, and it must be removed and replaced by a leaf.
     For example A -> B -> C -> A, A is already in the processed set so C's dependency on A is
     replaced with a leaf copy of A
     */
    public static boolean removeCyclicDependencies(final Set<NpmDependency> processed, final NpmDependency npmDependency) {
        // processed is the current path: a child that returns false is removed again below, so
        // sibling branches may share a package without it being taken for a cycle.
        if (!processed.add(npmDependency)) {
            // Found cyclic dependency
            return true;
        }

        // The loop iterates over a copy because the child set is changed inside it.
        for (final NpmDependency child : new LinkedHashSet<>(npmDependency.dependencies)) {
            if (removeCyclicDependencies(processed, child)) {
                // The copy has no children, which ends the cycle at this point while keeping the
                // name and version.
                final NpmDependency childCopy = new NpmDependency(child.packageId, child.version);

                npmDependency.dependencies.remove(child);
                npmDependency.dependencies.add(childCopy);
            } else {
                processed.remove(child);
            }
        }

        return false;
    }

    /**
     * Removes cycles and then flattens. This calls the without-cyclic variant, which calls back
     * here for each child set, so every level is filtered again. Each node is listed at every
     * position it holds, with duplicates kept. Example: roots {A, B} with A→B and B→C give [A, B,
     * B, C, C].
     */
    public static List<NpmDependency> getFlattenedDependencies(final Set<NpmDependency> dependencies) {
        filterCyclicDependencies(dependencies);
        return getFlattenedDependenciesWithoutCyclic(dependencies);
    }

    public static List<NpmDependency> getFlattenedDependenciesWithoutCyclic(final Set<NpmDependency> dependencies) {
        final List<NpmDependency> result = new ArrayList<>(dependencies);

        for (NpmDependency dependency : dependencies) {
            if (!dependency.dependencies.isEmpty()) {
                result.addAll(getFlattenedDependencies(dependency.dependencies));
            }
        }

        return result;
    }

    public String name;
    public String version;
    public Set<NpmDependency> dependencies;
    /**
     * Set only by the lock JSON deserializer; null otherwise.
     */
    public Integer lockfileVersion;

    public NpmDependencies() {
        dependencies = new LinkedHashSet<>();
    }
}
