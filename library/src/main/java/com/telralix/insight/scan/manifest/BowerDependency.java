/*
 * Holds one Bower dependency: its name, its version text and the hasEqual flag, all fixed at
 * construction.
 */
package com.telralix.insight.scan.manifest;

public final class BowerDependency {
    public final String name;
    public final String version;
    public final boolean hasEqual;

    public BowerDependency(final String name, final String version, final boolean hasEqual) {
        this.name = name;
        this.version = version;
        this.hasEqual = hasEqual;
    }
}
