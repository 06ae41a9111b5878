package com.telralix.nexus.git.utils.commit;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * This {@link CommitHashFinder} asks its finders in order: the first commit hash found wins. When none finds one,
 * the fallback is returned (and logged, when a logger was given).
 */
public class AggregateCommitHashFinder implements CommitHashFinder {
  private final String fallback;
  private final Logger logger;
  private final CommitHashFinder[] finders;

  AggregateCommitHashFinder(final String fallback, final Logger logger, final CommitHashFinder... finders) {
    this.fallback = fallback;
    this.logger = logger;
    this.finders = finders;
  }

  @Override
  public Optional<String> tryGetCommitHash() {
    for (CommitHashFinder finder : finders) {
      Optional<String> commitHash = finder.tryGetCommitHash();
      if (commitHash.isPresent()) {
        return commitHash;
      }
    }
    if (logger != null) {
      logger.info("No commit hash found in {}, using the fallback value: {}", getDescription(), fallback);
    }
    return Optional.ofNullable(fallback);
  }

  @Override
  public String getDescription() {
    return Arrays.stream(finders).map(CommitHashFinder::getDescription).collect(Collectors.joining(", ", "[", "]"));
  }
}
