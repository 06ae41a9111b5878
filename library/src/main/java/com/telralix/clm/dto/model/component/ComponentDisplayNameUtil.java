/*
 * Turns a component identifier's coordinates into a display name whose parts alternate coordinate
 * values and separators, so that its toString joins them into one line.
 */
package com.telralix.clm.dto.model.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

public final class ComponentDisplayNameUtil
{
  static final String SEPARATOR = " : ";

  private ComponentDisplayNameUtil() {
  }

  /**
   * Builds the display name of an identifier: its non-empty coordinates in order, with a separator part between them.
   */
  public static ComponentDisplayName fromIdentifier(final ComponentIdentifier identifier) {
    List<ComponentDisplayName.Part> parts = new ArrayList<>();
    // Null coordinates give a name with no parts.
    if (identifier.getCoordinates() != null) {
      for (Entry<String, String> coordinate : identifier.getCoordinates().entrySet()) {
        if (coordinate.getValue() == null || coordinate.getValue().isEmpty()) {
          continue;
        }
        // A separator goes only before a value after the first, so none leads or trails; e.g.
        // groupId=a, artifactId=b, version "" gives parts a, " : ", b, shown as "a : b".
        if (!parts.isEmpty()) {
          parts.add(new ComponentDisplayName.Part(null, SEPARATOR));
        }
        parts.add(new ComponentDisplayName.Part(coordinate.getKey(), coordinate.getValue()));
      }
    }
    return new ComponentDisplayName(parts);
  }
}
