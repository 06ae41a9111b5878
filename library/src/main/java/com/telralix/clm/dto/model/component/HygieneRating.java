package com.telralix.clm.dto.model.component;

/**
 * How well a component's project is maintained.
 */
public enum HygieneRating
{
  GOOD, FAIR, POOR
}
