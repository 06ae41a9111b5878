/*
 * Value object for one Conan reference of the form name/version@owner/channel, built by parsing a
 * text line or directly from its four parts. fromString validates the name/version half with a
 * pattern, drops any "+build" suffix from the version and leaves owner and channel null when
 * absent. Equality and hashing cover all four fields, so lists that dedupe with contains treat
 * identical references as one.
 */
package com.telralix.insight.scan.manifest;

import java.util.Objects;
import java.util.regex.Pattern;

public final class ConanDependency {
    public final String name;
    public final String version;
    public final String owner;
    public final String channel;

    /**
     * Each side of the single slash starts with a letter, digit or underscore and is followed by 1
     * to 50 of those characters or "+", "." or "-", so each side is 2 to 51 characters and a
     * name/version with no slash is rejected.
     */
    private static final Pattern NAME_VERSION_PATTERN = Pattern.compile("^[a-zA-Z0-9_][a-zA-Z0-9_\\+\\.-]{1,50}\\/[a-zA-Z0-9_][a-zA-Z0-9_\\+\\.-]{1,50}$");

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConanDependency that = (ConanDependency) o;
        return Objects.equals(name, that.name)
            && Objects.equals(version, that.version)
            && Objects.equals(owner, that.owner)
            && Objects.equals(channel, that.channel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version, owner, channel);
    }

    public static ConanDependency fromDependencyData(String name, String version, String owner, String channel) {
        return new ConanDependency(name, version, owner, channel);
    }

    ConanDependency(String name, String version, String owner, String channel) {
        this.name = name;
        this.version = version;
        this.owner = owner;
        this.channel = channel;
    }

    /**
     * Channel is written only when owner is present. Example: ("zlib", "1.2.11", "conan",
     * "stable") gives "zlib/1.2.11@conan/stable", and a null owner gives "zlib/1.2.11".
     */
    public String getConanDependencyString() {
        StringBuilder builder = new StringBuilder(name);
        if (version != null) {
            builder.append("/").append(version);
        }
        if (owner != null) {
            builder.append("@").append(owner);
            if (channel != null) {
                builder.append("/").append(channel);
            }
        }
        return builder.toString();
    }

    /**
     * Returns null when the line does not match the name/version pattern or when name or version
     * cannot be taken from it.
     */
    public static ConanDependency fromString(String line) {
        // Any text after a second "@" is ignored. Trailing empty parts are dropped by split, so
        // "zlib/1.2.11@" yields no owner.
        String[] parts = line.split("@");

        String nameAndVersion = getElementSafely(parts, 0);
        String ownerAndChannel = getElementSafely(parts, 1);

        if ((nameAndVersion == null) || (!NAME_VERSION_PATTERN.matcher(nameAndVersion).matches())) {
            return null;
        }

        String owner = null;
        String channel = null;

        String[] nameVersionSplit = nameAndVersion.trim().split("/");

        String name = getElementSafely(nameVersionSplit, 0);
        String version = getElementSafely(nameVersionSplit, 1);
        if (version != null) {
            // Example: "1.2.11+3" splits into "1.2.11" and "3", and only "1.2.11" is kept.
            String[] versionAndBuildNumber = version.split("\\+");
            if (versionAndBuildNumber.length > 1) {
                // Drop the build number after '+' and keep only the version part
                version = getElementSafely(versionAndBuildNumber, 0);
            }
        }


        if (ownerAndChannel != null) {
            // "conan/stable" gives owner "conan" and channel "stable"; "conan" alone leaves the
            // channel null.
            String[] ownerAndChannelSplit = ownerAndChannel.trim().split("/");
            owner = getElementSafely(ownerAndChannelSplit, 0);
            channel = getElementSafely(ownerAndChannelSplit, 1);
        }

        if ((name == null) || (version == null)) {
            return null;
        }

        return new ConanDependency(name, version, owner, channel);
    }

    /**
     * Returns the trimmed element, or null when the index is past the end of the array.
     */
    private static String getElementSafely(String[] array, int index) {
        try {
            return array[index] == null ? null : array[index].trim();
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }
}
