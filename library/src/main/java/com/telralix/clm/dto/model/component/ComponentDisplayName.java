package com.telralix.clm.dto.model.component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The display name of a component: its named parts (one per coordinate) and the separators between them.
 */
public class ComponentDisplayName
    implements Serializable
{
  private static final long serialVersionUID = 1L;

  public final List<Part> parts;

  public ComponentDisplayName(final List<Part> parts) {
    this.parts = new ArrayList<>(parts);
  }

  @Override
  public String toString() {
    StringBuilder name = new StringBuilder();
    for (Part part : parts) {
      name.append(part.value);
    }
    return name.toString();
  }

  public static class Part
      implements Serializable
  {
    private static final long serialVersionUID = 1L;

    /** The coordinate name, or null for a separator. */
    public final String field;

    public final String value;

    public Part(final String field, final String value) {
      this.field = field;
      this.value = value;
    }
  }
}
