/*
 * Plain holder of one evaluated policy constraint's id, name and outcome, with getters and a
 * readable toString.
 */
package com.telralix.clm.dto.model.policy;

/**
 * A policy constraint that was evaluated for a component, and whether it was satisfied.
 */
public class ConstraintFact
{
  private String constraintId;

  private String constraintName;

  private boolean satisfied;

  /**
   * Leaves both strings null and satisfied false.
   */
  public ConstraintFact() {
  }

  public ConstraintFact(final String constraintId, final String constraintName, final boolean satisfied) {
    this.constraintId = constraintId;
    this.constraintName = constraintName;
    this.satisfied = satisfied;
  }

  public String getConstraintId() {
    return constraintId;
  }

  public String getConstraintName() {
    return constraintName;
  }

  public boolean isSatisfied() {
    return satisfied;
  }

  @Override
  public String toString() {
    // Null id or name prints as "null", e.g. "Constraint(c1, null, satisfied=true)".
    return "Constraint(" + constraintId + ", " + constraintName + ", satisfied=" + satisfied + ")";
  }
}
