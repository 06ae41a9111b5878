/*
 * Parses the lines of a Conan text file into lists of dependencies, generators, options and
 * imports. Lines that ConanDependencyCategory.fromString recognises as section headers switch the
 * current section. Every other line is routed to that section's list unless the section is in the
 * ignore list. Each list drops duplicates and keeps first-seen order, and requirement lines that
 * fail to parse are skipped.
 */
package com.telralix.insight.scan.manifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ConanFile {
    public final List<ConanDependency> requires;
    public final List<ConanDependency> buildRequires;
    public final List<ConanDependency> fullRequires;
    public final List<String> generators;
    public final List<String> options;
    public final List<String> imports;

    /**
     * Lines under these sections are never passed to resolveDependency.
     */
    private static final List<ConanDependencyCategory> DEPENDENCY_CATEGORIES_TO_IGNORE =
        Arrays.asList(
            ConanDependencyCategory.FULL_OPTIONS, ConanDependencyCategory.FULL_SETTINGS,
            ConanDependencyCategory.SETTINGS, ConanDependencyCategory.ENV, ConanDependencyCategory.RECIPE_HASH);

    public static ConanFile fromFileContents(List<String> fileContents) {
        return new ConanFile(fileContents);
    }

    private ConanFile(List<String> contents) {
        requires = new ArrayList<>();
        buildRequires = new ArrayList<>();
        fullRequires = new ArrayList<>();
        generators = new ArrayList<>();
        options = new ArrayList<>();
        imports = new ArrayList<>();

        // Starts as null, so lines before the first header reach resolveDependency with a null
        // category, which drops them.
        ConanDependencyCategory currentContentCategory = null;
        for (String line : contents) {
            // A header line only changes the section and is never stored itself.
            ConanDependencyCategory contentCategory = ConanDependencyCategory.fromString(line);
            if (contentCategory != null) {
                currentContentCategory = contentCategory;
            }
            else if (!DEPENDENCY_CATEGORIES_TO_IGNORE.contains(currentContentCategory)){
                resolveDependency(currentContentCategory, line);
            }
        }
    }

    /**
     * Each category matches at most one branch; a section with no branch here adds nothing.
     */
    private void resolveDependency(ConanDependencyCategory contentCategory, String line) {
        if (contentCategory != null) {
            if (ConanDependencyCategory.REQUIRES.equals(contentCategory)) {
                addDependencySafely(requires, ConanDependency.fromString(line));
            }
            if (ConanDependencyCategory.BUILD_REQUIRES.equals(contentCategory)) {
                addDependencySafely(buildRequires, ConanDependency.fromString(line));
            }
            if (ConanDependencyCategory.GENERATORS.equals(contentCategory)) {
                addElementIfNotExist(line, generators);
            }
            if (ConanDependencyCategory.OPTIONS.equals(contentCategory)) {
                addElementIfNotExist(line, options);
            }
            if (ConanDependencyCategory.IMPORTS.equals(contentCategory)) {
                addElementIfNotExist(line, imports);
            }
            if (ConanDependencyCategory.FULL_REQUIRES.equals(contentCategory)) {
                addDependencySafely(fullRequires, ConanDependency.fromString(line));
            }
        }
    }

    /**
     * Duplicate checks use List.contains, so each insert scans the whole list.
     */
    private void addElementIfNotExist(String line, List<String> elements) {
        if (!elements.contains(line)) {
            elements.add(line);
        }
    }

    /**
     * A null from ConanDependency.fromString means the line did not parse and is ignored;
     * duplicates are detected through ConanDependency.equals over all four fields.
     */
    private void addDependencySafely(List<ConanDependency> dependencies, ConanDependency dependency){
        if ((dependency != null) && !dependencies.contains(dependency)) {
            dependencies.add(dependency);
        }
    }

}
