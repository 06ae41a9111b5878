/*
 * Mutable bean of a repository manager's firewall counts, read and written only through its getter
 * and setter pairs, which do no checks, so any value given, negative included, is kept as is.
 */
package com.telralix.clm.dto.model.repository;

/**
 * Counts that a repository manager's firewall reports to the server, written as JSON.
 */
public class FirewallTelemetry
{
  /**
   * Null until set.
   */
  private String repositoryManagerId;

  /**
   * An int, while the component counts below are longs; unset counts stay zero.
   */
  private int repositoryCount;

  private long quarantinedComponentCount;

  private long releasedComponentCount;

  public String getRepositoryManagerId() {
    return repositoryManagerId;
  }

  public void setRepositoryManagerId(final String repositoryManagerId) {
    this.repositoryManagerId = repositoryManagerId;
  }

  public int getRepositoryCount() {
    return repositoryCount;
  }

  public void setRepositoryCount(final int repositoryCount) {
    this.repositoryCount = repositoryCount;
  }

  public long getQuarantinedComponentCount() {
    return quarantinedComponentCount;
  }

  public void setQuarantinedComponentCount(final long quarantinedComponentCount) {
    this.quarantinedComponentCount = quarantinedComponentCount;
  }

  public long getReleasedComponentCount() {
    return releasedComponentCount;
  }

  public void setReleasedComponentCount(final long releasedComponentCount) {
    this.releasedComponentCount = releasedComponentCount;
  }
}
