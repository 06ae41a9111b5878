/*
 * Pairs a component's identifier and hash with the constraint facts found for it and the file
 * paths where it appeared. Callers build it up through the add methods, and the read accessors
 * return unmodifiable views. The hash also serves as the component id.
 */
package com.telralix.clm.dto.model.policy;

import com.telralix.clm.dto.model.component.ComponentDisplayName;
import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zz.com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Represents a component together with the constraint facts evaluated for it.
 */
public class ComponentFact
{
  private ComponentIdentifier componentIdentifier;

  private String hash;

  private List<ConstraintFact> constraintFacts;

  /**
   * Starts as an empty list, so getPathnames always has a list to wrap.
   */
  private List<String> pathnames = new ArrayList<String>();

  private ComponentDisplayName displayName;

  public ComponentFact()
  {
  }

  public ComponentFact(ComponentIdentifier componentIdentifier, String hash)
  {
    this.componentIdentifier = componentIdentifier;
    this.hash = hash;
  }

  public ComponentIdentifier getComponentIdentifier() {
    return this.componentIdentifier;
  }

  public String getHash()
  {
    return hash;
  }

  public ComponentDisplayName getDisplayName()
  {
    return displayName;
  }

  public List<ConstraintFact> getConstraintFacts()
  {
    // Returns an empty list when no fact was ever added, so callers can iterate without a null
    // check.
    return constraintFacts != null ? Collections.unmodifiableList(constraintFacts) : Collections.<ConstraintFact> emptyList();
  }

  public List<String> getPathnames()
  {
    return Collections.unmodifiableList(pathnames);
  }

  public void addConstraintFact(ConstraintFact constraintFact)
  {
    if (constraintFacts == null)
      constraintFacts = new ArrayList<ConstraintFact>();
    constraintFacts.add(constraintFact);
  }

  /**
   * Skips null and blank entries but stores the others untrimmed. For example, ["a.jar", "  ",
   * null] adds only "a.jar".
   */
  public void addPathnames(List<String> paths) {
    if(paths == null || paths.isEmpty())
      return;

    for(String pathname: paths)
    {
      if(pathname != null && !pathname.trim().isEmpty())
        this.pathnames.add(pathname);
    }
  }

  public void setDisplayName(ComponentDisplayName displayName)
  {
    this.displayName = displayName;
  }

  /**
   * Kept out of JSON because it only repeats the hash.
   */
  @JsonIgnore
  public String getComponentId() {
    return hash;
  }

  @Override
  public String toString()
  {
    return "\n Component(displayName=" + displayName + ", hash=" + hash +") " + constraintFacts;
  }
}
