package com.telralix.nexus.git.utils.commit;

import com.telralix.nexus.git.utils.Environment;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import zz.org.apache.commons.lang3.StringUtils;

/**
 * This builder provides a fluent API to build {@link CommitHashFinder} implementations
 */
public class CommitHashFinderBuilder {
  /**
   * Kept in the order the with* methods were called and handed to the aggregate in that order.
   */
  final List<CommitHashFinder> finders;
  /**
   * Every environment-variable finder from this builder receives this same instance.
   */
  final Environment environment;

  String fallback;
  Logger logger;

  public CommitHashFinderBuilder() {
    this.environment = new Environment();
    this.finders = new LinkedList<>();
  }

  /**
   * Adds a {@link CommitHashFinder} that looks for the commit hash in the environment variable
   * {@code GIT_COMMIT}
   *
   * @return this
   */
  public CommitHashFinderBuilder withEnvironmentVariableDefault() {
    finders.add(new EnvironmentVariableCommitHashFinder(environment));
    return this;
  }

  /**
   * Adds a {@link CommitHashFinder} that looks for the commit hash in the environment variable provided
   * {@code variableName} should not be {@code null} or blank
   *
   * @param variableName the name of the environment variable to look for the commit hash
   * @return this
   */
  public CommitHashFinderBuilder withEnvironmentVariableNamed(final String variableName) {
    // A null or blank name is accepted and makes the finder read GIT_COMMIT.
    finders.add(new EnvironmentVariableCommitHashFinder(this.environment, variableName));
    return this;
  }

  /**
   * Adds a {@link CommitHashFinder} that looks for the commit hash in the git repository found from the current
   * environment
   *
   * @return this
   */
  public CommitHashFinderBuilder withGitRepo() {
    finders.add(new JGitCommitHashFinder());
    return this;
  }

  /**
   * Adds a {@link CommitHashFinder} that looks for the commit hash in the git repository in the provided {@code path}
   *
   * @param path the path of a git repository to read
   * @return this
   */
  public CommitHashFinderBuilder withGitRepoAtPath(final String path) {
    finders.add(new JGitCommitHashFinder(path));
    return this;
  }

  /**
   * Sets the commit hash to fall back to
   *
   * @param fallbackCommitHash the hash to set as fall back if any of the configured finder are not able to find the
   *                           commit hash
   * @return this
   */
  public CommitHashFinderBuilder withFallBack(final String fallbackCommitHash) {
    // A blank value counts as no fallback in build.
    this.fallback = fallbackCommitHash;
    return this;
  }

  /**
   * Build a new {@link CommitHashFinder} considering the configurations set
   *
   * @return a new instance for the {@link CommitHashFinder} configured
   */
  public CommitHashFinder build() {
    // With exactly one finder and no usable fallback, that finder is returned unwrapped, so the
    // logger is never used. With zero finders, or with a fallback, an aggregate is built. Its
    // fallback and logger may be null.
    if (StringUtils.isBlank(fallback) && finders.size() == 1) {
      return finders.get(0);
    }
    else {
      return new AggregateCommitHashFinder(fallback, logger, finders.toArray(new CommitHashFinder[] {}));
    }
  }

  /**
   * Overrides the associated value of the variable for environment, if the environment varaible does not exists adds it
   * to the environment override
   *
   * @param environmentOverride the key-value to override for it use when accessing environment variables
   * @return this
   */
  public CommitHashFinderBuilder withEnvironmentOverride(final Map<String, String> environmentOverride) {
    this.environment.addEnvironmentOverrides(environmentOverride);
    return this;
  }

  /**
   * Sets a slf4j {@link Logger} to log the {@link #fallback} value in case the every {@link CommitHashFinder}
   * configured fails to find the commit hash
   *
   * @param logger the logger to use for the fall back value
   * @return this
   */
  public CommitHashFinderBuilder withLogger(final Logger logger) {
    this.logger = logger;
    return this;
  }
}
