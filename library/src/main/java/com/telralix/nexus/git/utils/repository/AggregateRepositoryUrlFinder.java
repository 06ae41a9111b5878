package com.telralix.nexus.git.utils.repository;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * This {@link RepositoryUrlFinder} asks its finders in order: the first repository url found wins. When none finds one,
 * the fallback is returned (and logged, when a logger was given).
 */
public class AggregateRepositoryUrlFinder implements RepositoryUrlFinder {
  private final String fallback;
  private final Logger logger;
  private final RepositoryUrlFinder[] finders;

  AggregateRepositoryUrlFinder(final String fallback, final Logger logger, final RepositoryUrlFinder... finders) {
    this.fallback = fallback;
    this.logger = logger;
    this.finders = finders;
  }

  @Override
  public Optional<String> tryGetRepositoryUrl() {
    for (RepositoryUrlFinder finder : finders) {
      Optional<String> repositoryUrl = finder.tryGetRepositoryUrl();
      if (repositoryUrl.isPresent()) {
        return repositoryUrl;
      }
    }
    if (logger != null) {
      logger.info("No repository url found in {}, using the fallback value: {}", getDescription(), fallback);
    }
    return Optional.ofNullable(fallback);
  }

  @Override
  public String getDescription() {
    return Arrays.stream(finders).map(RepositoryUrlFinder::getDescription).collect(Collectors.joining(", ", "[", "]"));
  }
}
