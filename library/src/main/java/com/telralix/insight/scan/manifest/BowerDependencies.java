/*
 * Converts a set of Bower dependencies to and from a Gson object shaped as {"dependencies": {name:
 * version}}. On read, a leading "=" on a version is stripped and kept as a flag, and on write the
 * flag puts it back. The nested serializer and deserializer share only the EQUAL_OPERATOR constant
 * and the outer class's dependency set.
 */
package com.telralix.insight.scan.manifest;

import java.util.LinkedHashSet;
import java.util.Set;

import zz.com.google.gson.JsonElement;
import zz.com.google.gson.JsonObject;

public final class BowerDependencies {
    
    private static final String EQUAL_OPERATOR = "=";
    
    public static class BowerDependenciesSerializer {
        public JsonElement serialize(final BowerDependencies src) {
            final JsonObject dependencies = new JsonObject();
            for (final BowerDependency bowerDependency : src.dependencies) {
                // Example: name "jquery", version "3.1.0" with hasEqual true is written as
                // "jquery": "=3.1.0"; with hasEqual false it is written as "3.1.0".
                final String version = bowerDependency.hasEqual ?
                    EQUAL_OPERATOR + bowerDependency.version : bowerDependency.version;
                dependencies.addProperty(bowerDependency.name, version);
            }
            
            final JsonObject result = new JsonObject();
            result.add("dependencies", dependencies);
            return result;
        }
    }
    
    public static class BowerDependenciesDeserializer {
        public BowerDependencies deserialize(final JsonElement json) {
            final BowerDependencies bowerDependencies = new BowerDependencies();
            
            // A missing "dependencies" key gives an empty result; getAsJsonObject throws if the
            // input or that value is not a JSON object.
            final JsonElement dependencies = json.getAsJsonObject().get("dependencies");
            if (dependencies != null) {
                final JsonObject jsonObject = dependencies.getAsJsonObject();
                for (final String key : jsonObject.keySet()) {
                    final String version = jsonObject.get(key).getAsString();
                    // The "^" anchor removes only a leading "=", so "=1.2.0" becomes version
                    // "1.2.0" with the flag true, and "1.2.0" stays as is with the flag false.
                    bowerDependencies.dependencies.add(
                        new BowerDependency(
                            key, version.replaceFirst("^" + EQUAL_OPERATOR, "") , version.startsWith(EQUAL_OPERATOR)));
                }
            }
            
            return bowerDependencies;
        }
    }
    
    /**
     * The LinkedHashSet keeps insertion order, so serialize writes entries in the order they were
     * read or added.
     */
    public final Set<BowerDependency> dependencies;
    
    public BowerDependencies() {
        dependencies = new LinkedHashSet<>();
    }
    
}
