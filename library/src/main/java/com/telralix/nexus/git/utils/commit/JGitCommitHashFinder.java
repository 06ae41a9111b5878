package com.telralix.nexus.git.utils.commit;

import com.telralix.nexus.git.utils.common.BaseJGitFinder;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.org.eclipse.jgit.lib.Ref;
import zz.org.eclipse.jgit.lib.Repository;

/**
 * This {@link CommitHashFinder} looks for the commit hash in the current git repository if there is any
 * <p>
 * This implementation uses the library jGit to read the underlying data
 */
public class JGitCommitHashFinder extends BaseJGitFinder implements CommitHashFinder {
  /**
   * Every failure below ends in an empty result instead of an exception, so callers only ever see
   * the Optional.
   */
  private static final Logger log = LoggerFactory.getLogger(JGitCommitHashFinder.class);
  private final String repositoryPath;

  JGitCommitHashFinder() {
    this(null);
  }

  JGitCommitHashFinder(final String repositoryPath) {
    this.repositoryPath = repositoryPath;
  }

  @Override
  public Optional<String> tryGetCommitHash() {
    // Try-with-resources closes the repository on every path, the early empty return included.
    try (Repository repository = getJGitRepository(repositoryPath)) {

      final Ref ref = repository.findRef("HEAD");
      // A repository with no commits yet has a HEAD that points nowhere, so the ref or its object
      // id can be null.
      if (ref == null || ref.getObjectId() == null) {
        return Optional.empty();
      }
      return Optional.of(ref.getObjectId().getName());
    } catch (Exception e) {
      log.debug("Failed to get the commit hash due to:", e);
      return Optional.empty();
    }
  }

  @Override
  public String getDescription() {
    return "jGit";
  }
}
