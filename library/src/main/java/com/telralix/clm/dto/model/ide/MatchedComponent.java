/*
 * Data holder for one matched component, exposed through the ComponentInfo interface and
 * serializable. It stores an identifier and also keeps legacy Maven coordinate fields, which are
 * filled from the identifier when it is set. It keeps a list of security vulnerabilities, and the
 * threat level and issue count are computed from that list on demand rather than stored. The
 * vulnerability list and both license id sets are created only when first added to, so their
 * getters return null until a setter or add method has run.
 */
package com.telralix.clm.dto.model.ide;

import com.telralix.clm.dto.model.ComponentInfo;
import com.telralix.clm.dto.model.SecurityVulnerability;
import com.telralix.clm.dto.model.component.ComponentCategory;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.component.HygieneRating;
import com.telralix.clm.dto.model.component.IntegrityRating;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MatchedComponent implements Serializable, ComponentInfo {

  private static final long serialVersionUID = -5668336799541344660L;

  private Integer waitDelta;

  private boolean simpleMatch;

  private String matchState;

  private ComponentIdentifier componentIdentifier;
  
  @Deprecated //Specific Maven-based coordinate
  private String groupId;
  
  @Deprecated //Specific Maven-based coordinate
  private String artifactId;
  
  @Deprecated //Specific Maven-based coordinate
  private String version;
  
  @Deprecated //Specific Maven-based coordinate
  private String classifier;
  
  private List<SecurityVulnerability> securityVulnerabilities;
  
  private String hash;
  
  private Set<String> observedLicenseIds;
  
  private Set<String> declaredLicenseIds;

  private Long catalogDate;

  private Integer relativePopularity;
  
  private String identificationSource; 
  
  private List<ComponentCategory> componentCategories;
  
  private HygieneRating hygieneRating;
  
  private IntegrityRating integrityRating;
  
  public MatchedComponent() {
    // intentionally left blank
  }

  public Integer getWaitDelta() {
    return waitDelta;
  }

  public void setWaitDelta(Integer waitDelta) {
    this.waitDelta = waitDelta;
  }

  public boolean isSimpleMatch() {
    return simpleMatch;
  }

  public void setSimpleMatch(boolean simpleMatch) {
    this.simpleMatch = simpleMatch;
  }

  @Override
  public String getMatchState() {
    return matchState;
  }

  public void setMatchState(String matchState) {
    this.matchState = matchState;
  }

  @Override
  public ComponentIdentifier getComponentIdentifier() {
    return componentIdentifier;
  }

  /**
   * Stores the identifier and, for Maven identifiers only, copies groupId, artifactId, version and
   * classifier into the deprecated fields. If the identifier is null or not Maven, those four
   * fields keep whatever values they held before.
   */
  public void setComponentIdentifier(ComponentIdentifier componentIdentifier) {
    this.componentIdentifier = componentIdentifier;

    if (this.componentIdentifier != null && componentIdentifier.isMaven()) {
      this.groupId = this.componentIdentifier.get("groupId");
      this.artifactId = this.componentIdentifier.get("artifactId");
      this.version = this.componentIdentifier.get("version");
      this.classifier = this.componentIdentifier.get("classifier");
    }
  }

  @Override
  @Deprecated
  //Specific Maven-based coordinate
  public String getGroupId() {
    return groupId;
  }

  /**
   * Writes only the legacy field and does not touch componentIdentifier, so the two can drift
   * apart after this call. The same holds for the other deprecated setters.
   */
  @Deprecated
  //Specific Maven-based coordinate
  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  @Override
  @Deprecated
  //Specific Maven-based coordinate
  public String getArtifactId() {
    return artifactId;
  }

  @Deprecated
  //Specific Maven-based coordinate
  public void setArtifactId(String artifactId) {
    this.artifactId = artifactId;
  }

  @Override
  @Deprecated
  //Specific Maven-based coordinate
  public String getVersion() {
    return version;
  }

  @Deprecated
  //Specific Maven-based coordinate
  public void setVersion(String version) {
    this.version = version;
  }

  @Deprecated
  //Specific Maven-based coordinate
  public String getClassifier() {
    return classifier;
  }

  @Deprecated
  //Specific Maven-based coordinate
  public void setClassifier(String classifier) {
    this.classifier = classifier;
  }

  /**
   * Returns the highest severity across the vulnerabilities, or null if the list is null, empty or
   * holds only null severities. A null severity on the first entry is taken as is, and the next
   * non-null one then replaces it. For example, severities [null, 7.5, null, 9.0] give null, then
   * 7.5, then 7.5 with the null skipped, then max(7.5, 9.0) = 9.0.
   */
  public Float getSecurityThreat() {
    if (this.securityVulnerabilities == null) {
      return null;
    }
    
    Float retVal = null;
    for (SecurityVulnerability issue: this.securityVulnerabilities) {
      if (retVal == null) {
        retVal = issue.getSeverity();
      }
      else {
        if (issue.getSeverity() != null) {
          retVal = Math.max(retVal, issue.getSeverity());
        }
      }
    }
    return retVal;
  }
  
  /**
   * Count of list entries, duplicates included, with 0 when no list exists.
   */
  public int getSecurityIssues() {
    return this.securityVulnerabilities == null ? 0 : this.securityVulnerabilities.size();
  }
  
  //do not use this hack
  void setSecurityIssues(int num) {}
  /**
   * Discards its argument, so the threat value always comes from the vulnerability list.
   */
  void setSecurityThreat(Float fl) {}
  
  /**
   * Creates the list on first use, then appends without checking for duplicates.
   */
  public void addSecurityVulnerability(SecurityVulnerability issue) {
    if (this.securityVulnerabilities == null) {
      this.securityVulnerabilities = new ArrayList<SecurityVulnerability>();
    }
    this.securityVulnerabilities.add(issue);
  }

  @Override
  public List<SecurityVulnerability> getSecurityVulnerabilities() {
    return securityVulnerabilities;
  }

  /**
   * Keeps the caller's list reference, so later addSecurityVulnerability calls append to that same
   * list.
   */
  public void setSecurityVulnerabilities(List<SecurityVulnerability> securityVulnerabilities) {
    this.securityVulnerabilities = securityVulnerabilities;
  }

  @Override
  public Long getCatalogDate() {
    return catalogDate;
  }

  public void setCatalogDate(Long catalogDate) {
    this.catalogDate = catalogDate;
  }

  @Override
  public Integer getRelativePopularity() {
    return relativePopularity;
  }

  public void setRelativePopularity(Integer relativePopularity) {
    this.relativePopularity = relativePopularity;
  }

  @Override
  public Set<String> getDeclaredLicenseIds() {
    return declaredLicenseIds;
  }

  public void setDeclaredLicenseIds(Set<String> declaredLicenseIds) {
    this.declaredLicenseIds = declaredLicenseIds;
  }

  @Override
  public Set<String> getObservedLicenseIds() {
    return observedLicenseIds;
  }

  public void setObservedLicenseIds(Set<String> observedLicenseIds) {
    this.observedLicenseIds = observedLicenseIds;
  }

  /**
   * Creates a HashSet on first use, so adding an id that is already present has no effect.
   */
  public void addObservedLicenseId(String observedLicenseId) {
    if(this.observedLicenseIds == null)
      observedLicenseIds = new HashSet<String>();
    
    observedLicenseIds.add(observedLicenseId);
  }
  
  /**
   * Lazily creates its set in the same way, so duplicate declared ids collapse into one.
   */
  public void addDeclaredLicenseId(String declaredLicenseId) {
    if (this.declaredLicenseIds == null)
      declaredLicenseIds = new HashSet<String>();

    declaredLicenseIds.add(declaredLicenseId);
  }

  @Override
  public String getHash()
  {
    return hash;
  }

  public void setHash(String hash)
  {
    this.hash = hash;
  }

  @Override
  public String getIdentificationSource()
  {
    return identificationSource;
  }

  public void setIdentificationSource(String identificationSource)
  {
    this.identificationSource = identificationSource;
  }

  @Override
  public List<ComponentCategory> getComponentCategories() {
    return this.componentCategories;
  }

  public void setComponentCategories(List<ComponentCategory> componentCategories) {
    this.componentCategories = componentCategories;
  }

  @Override
  public HygieneRating getHygieneRating() {
    return hygieneRating;
  }

  public void setHygieneRating(HygieneRating hygieneRating) {
    this.hygieneRating = hygieneRating;
  }

  @Override
  public IntegrityRating getIntegrityRating() {
    return integrityRating;
  }

  public void setIntegrityRating(IntegrityRating integrityRating) {
    this.integrityRating = integrityRating;
  }
}
