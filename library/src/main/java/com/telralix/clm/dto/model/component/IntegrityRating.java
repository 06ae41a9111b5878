package com.telralix.clm.dto.model.component;

/**
 * Whether a component's release looks genuine.
 */
public enum IntegrityRating
{
  NORMAL, SUSPICIOUS, PENDING
}
