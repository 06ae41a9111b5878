package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.git.utils.Environment;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import zz.org.apache.commons.lang3.StringUtils;

/**
 * This builder provides a fluent API to build {@link RepositoryUrlFinder} implementations
 */
public class RepositoryUrlFinderBuilder {
  /**
   * Kept in the order the with* methods were called and handed to the aggregate in that order.
   */
  final List<RepositoryUrlFinder> finders;
  /**
   * Every environment-variable finder from this builder receives this same instance.
   */
  final Environment environment;

  String fallback;
  Logger logger;

  public RepositoryUrlFinderBuilder() {
    this.environment = new Environment();
    this.finders = new LinkedList<>();
  }

  /**
   * Adds a {@link RepositoryUrlFinder} that looks for the repository url in the environment variable {@code GIT_URL}
   *
   * @return this
   */
  public RepositoryUrlFinderBuilder withEnvironmentVariableDefault() {
    finders.add(new EnvironmentVariableRepositoryUrlFinder(environment));
    return this;
  }

  /**
   * Adds a {@link RepositoryUrlFinder} that looks for the repository url in the environment variable provided
   * {@code variableName} should not be {@code null} or blank
   *
   * @param variableName the name of the environment variable to look for the repository url
   * @return this
   */
  public RepositoryUrlFinderBuilder withEnvironmentVariableNamed(final String variableName) {
    // A null or blank name is stored unchanged; it does not fall back to GIT_URL.
    finders.add(new EnvironmentVariableRepositoryUrlFinder(this.environment, variableName));
    return this;
  }

  /**
   * Adds a {@link RepositoryUrlFinder} that looks for the repository url for the git repository found from the
   * current environment
   *
   * @return this
   */
  public RepositoryUrlFinderBuilder withGitRepo() {
    finders.add(new JGitRepositoryUrlFinder());
    return this;
  }

  /**
   * Adds a {@link RepositoryUrlFinder} that looks for the repository url in the git repository in the provided
   * {@code path}
   *
   * @param path the path of a git repository to read
   * @return this
   */
  public RepositoryUrlFinderBuilder withGitRepoAtPath(final String path) {
    finders.add(new JGitRepositoryUrlFinder(path));
    return this;
  }

  /**
   * Sets the repository url to fall back to
   *
   * @param fallbackRepositoryUrl the url to set as fall back if any of the configured finder are not able to find the
   *                           repository url
   * @return this
   */
  public RepositoryUrlFinderBuilder withFallBack(final String fallbackRepositoryUrl) {
    // A blank value counts as no fallback in build.
    this.fallback = fallbackRepositoryUrl;
    return this;
  }

  /**
   * Build a new {@link RepositoryUrlFinder} considering the configurations set
   *
   * @return a new instance for the {@link RepositoryUrlFinder} configured
   */
  public RepositoryUrlFinder build() {
    // With exactly one finder and no usable fallback, that finder is returned unwrapped and the
    // logger is never used. With zero finders, or with a fallback, an aggregate is built. Its
    // fallback and logger may be null.
    if (StringUtils.isBlank(fallback) && finders.size() == 1) {
      return finders.get(0);
    }
    else {
      return new AggregateRepositoryUrlFinder(fallback, logger, finders.toArray(new RepositoryUrlFinder[] {}));
    }
  }

  /**
   * Overrides the associated value of the variable for environment, if the environment varaible does not exists
   * adds it to the environment override
   *
   * @param environmentOverride the key-value to override for it use when accessing environment variables
   * @return this
   */
  public RepositoryUrlFinderBuilder withEnvironmentOverride(final Map<String, String> environmentOverride) {
    this.environment.addEnvironmentOverrides(environmentOverride);
    return this;
  }

  /**
   * Sets a slf4j {@link Logger} to log the {@link #fallback} value in case the every {@link RepositoryUrlFinder}
   * configured fails to find the repository url
   *
   * @param logger the logger to use for the fall back value
   * @return this
   */
  public RepositoryUrlFinderBuilder withLogger(final Logger logger) {
    this.logger = logger;
    return this;
  }
}
