package com.telralix.clm.dto.model.component;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Identifies a component by its format (for example "maven" or "npm") and its coordinates, in the order given.
 */
public class ComponentIdentifier
    implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static final String FORMAT_MAVEN = "maven";

  private String format;

  private Map<String, String> coordinates;

  public ComponentIdentifier() {
  }

  public ComponentIdentifier(final String format, final Map<String, String> coordinates) {
    this.format = format;
    this.coordinates = coordinates != null ? new LinkedHashMap<>(coordinates) : null;
  }

  public String getFormat() {
    return format;
  }

  public Map<String, String> getCoordinates() {
    return coordinates;
  }

  public boolean isMaven() {
    return FORMAT_MAVEN.equals(format);
  }

  public String get(final String name) {
    return coordinates != null ? coordinates.get(name) : null;
  }

  /**
   * @throws IllegalArgumentException when the identifier has no format or no coordinates
   */
  public void validate() {
    if (format == null || format.trim().isEmpty()) {
      throw new IllegalArgumentException("Component identifier has no format");
    }
    if (coordinates == null || coordinates.isEmpty()) {
      throw new IllegalArgumentException("Component identifier has no coordinates");
    }
  }

  @Override
  public String toString() {
    return format + coordinates;
  }
}
