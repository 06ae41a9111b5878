package com.telralix.clm.dto.model.component;

import java.io.Serializable;

/**
 * A category that a component belongs to, by name.
 */
public class ComponentCategory
    implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;

  public ComponentCategory() {
  }

  public ComponentCategory(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
