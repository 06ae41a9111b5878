package com.telralix.nexus.git.utils.repository;

import java.util.Optional;

/**
 * Finds the url of the repository of the current build
 */
public interface RepositoryUrlFinder {
  /**
   * @return the repository url, or empty when it cannot be found
   */
  Optional<String> tryGetRepositoryUrl();

  /**
   * @return where this finder looks for the repository url
   */
  String getDescription();
}
