package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.git.utils.common.BaseJGitFinder;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.org.apache.commons.lang3.StringUtils;
import zz.org.eclipse.jgit.lib.Repository;

/**
 * This {@link RepositoryUrlFinder} looks for the repository url in the current git repository if there is any
 * <p>
 * This implementation uses the library jGit to read the underlying data
 */
public class JGitRepositoryUrlFinder extends BaseJGitFinder implements RepositoryUrlFinder {
  private static final Logger log = LoggerFactory.getLogger(JGitRepositoryUrlFinder.class);
  private final String repositoryPath;

  JGitRepositoryUrlFinder() {
    this(null);
  }

  JGitRepositoryUrlFinder(final String repositoryPath) {
    this.repositoryPath = repositoryPath;
  }

  @Override
  public Optional<String> tryGetRepositoryUrl() {
    try (Repository repository = getJGitRepository(repositoryPath)) {
      // Only the remote named origin is read; a repository whose remotes have other names yields
      // empty.
      final String remoteUrl = repository.getConfig().getString("remote", "origin", "url");
      // A missing or whitespace-only url is treated as absent and logged at warn, while exceptions
      // are logged only at debug.
      if (StringUtils.isBlank(remoteUrl)) {
        log.warn("Unable to ascertain remote url from repository at: {}", repository.getDirectory());
        return Optional.empty();
      }

      // Callers only ever receive the sanitized form, never the raw configured url.
      return Optional.of(RepositoryUrlFinderUtils.sanitizeUrl(remoteUrl));
    } catch (Exception e) {
      log.debug("Failed to get the repository URL due to:", e);
      return Optional.empty();
    }
  }

  @Override
  public String getDescription() {
    return "jGit";
  }
}
