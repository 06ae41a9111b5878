package com.telralix.nexus.git.utils.commit;

import java.util.Optional;

/**
 * Finds the commit hash of the current build
 */
public interface CommitHashFinder {
  /**
   * @return the commit hash, or empty when it cannot be found
   */
  Optional<String> tryGetCommitHash();

  /**
   * @return where this finder looks for the commit hash
   */
  String getDescription();
}
