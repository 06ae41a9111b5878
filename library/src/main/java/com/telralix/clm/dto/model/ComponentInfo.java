/*
 * Read-only view of a component matched by a scan: how it was matched and identified, its
 * vulnerabilities, declared and observed licenses, categories, and hygiene and integrity ratings.
 */
package com.telralix.clm.dto.model;

import com.telralix.clm.dto.model.component.ComponentCategory;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.component.HygieneRating;
import com.telralix.clm.dto.model.component.IntegrityRating;

import java.util.List;
import java.util.Set;

/**
 * What is known of a component that a scan matched.
 */
public interface ComponentInfo
{
  String getMatchState();

  ComponentIdentifier getComponentIdentifier();

  /**
   * Deprecated, like the artifact and version getters below; getComponentIdentifier carries the
   * identity as a format plus coordinates.
   */
  @Deprecated
  String getGroupId();

  @Deprecated
  String getArtifactId();

  @Deprecated
  String getVersion();

  List<SecurityVulnerability> getSecurityVulnerabilities();

  Long getCatalogDate();

  Integer getRelativePopularity();

  Set<String> getDeclaredLicenseIds();

  Set<String> getObservedLicenseIds();

  String getHash();

  String getIdentificationSource();

  List<ComponentCategory> getComponentCategories();

  HygieneRating getHygieneRating();

  IntegrityRating getIntegrityRating();
}
