package com.telralix.insight.scan.manifest;

/**
 * The sections of a conan file (conanfile.txt, conaninfo.txt), each named by its header, e.g. {@code [requires]}.
 */
public enum ConanDependencyCategory {
    REQUIRES("requires"),
    BUILD_REQUIRES("build_requires"),
    FULL_REQUIRES("full_requires"),
    GENERATORS("generators"),
    OPTIONS("options"),
    FULL_OPTIONS("full_options"),
    IMPORTS("imports"),
    SETTINGS("settings"),
    FULL_SETTINGS("full_settings"),
    ENV("env"),
    RECIPE_HASH("recipe_hash");

    private final String header;

    ConanDependencyCategory(String section) {
        this.header = "[" + section + "]";
    }

    /**
     * @return the category whose section header the line is, or null when the line is no known section header
     */
    public static ConanDependencyCategory fromString(String line) {
        String trimmed = line.trim();
        for (ConanDependencyCategory category : values()) {
            if (category.header.equals(trimmed)) {
                return category;
            }
        }
        return null;
    }
}
