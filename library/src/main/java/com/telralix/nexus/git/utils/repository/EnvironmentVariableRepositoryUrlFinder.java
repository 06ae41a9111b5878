package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.git.utils.Environment;

import java.util.Optional;

import zz.org.apache.commons.lang3.StringUtils;

/**
 * This implementation of a {@link RepositoryUrlFinder} looks in the environment variables for a repository URL.
 * By default it looks for the variable {@code GIT_URL} but there is the ability to set another key
 */
public class EnvironmentVariableRepositoryUrlFinder implements RepositoryUrlFinder {
  static final String DEFAULT_ENV_VARIABLE = "GIT_URL";

  private final Environment environment;
  private final String envVariable;

  EnvironmentVariableRepositoryUrlFinder(final Environment environment) {
    // The default is fixed here. Unlike the commit finder, a null or blank name passed to the
    // other constructor is kept as is.
    this(environment, DEFAULT_ENV_VARIABLE);
  }

  EnvironmentVariableRepositoryUrlFinder(final Environment environment, final String environmentVariableName) {
    this.environment = environment;
    this.envVariable = environmentVariableName;
  }

  @Override
  public Optional<String> tryGetRepositoryUrl() {
    return Optional.ofNullable(getEnvVariable(envVariable));
  }

  @Override
  public String getDescription() {
    return "environment variable " + envVariable;
  }

  private String getEnvVariable(final String name) {
    String output = environment.getVariable(name);
    // A blank value becomes an empty Optional, which also avoids sanitizeUrl's
    // IllegalArgumentException for blank input.
    if (StringUtils.isBlank(output)) {
      return null;
    }

    // Removes credentials and, for http URLs, a trailing .git.
    return RepositoryUrlFinderUtils.sanitizeUrl(output);
  }
}
