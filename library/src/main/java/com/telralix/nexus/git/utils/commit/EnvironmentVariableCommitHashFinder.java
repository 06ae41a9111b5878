package com.telralix.nexus.git.utils.commit;

import com.telralix.nexus.git.utils.Environment;

import java.util.Optional;

import zz.org.apache.commons.lang3.StringUtils;

/**
 * This implementation of a {@link CommitHashFinder} looks in the environment variables for a commit hash.
 * By default it looks for the variable {@code GIT_COMMIT} but there is the ability to set another key
 */
public class EnvironmentVariableCommitHashFinder implements CommitHashFinder {

  static final String DEFAULT_ENV_VARIABLE = "GIT_COMMIT";

  private final String overwriteEnvironmentVariable;
  private final Environment environment;

  EnvironmentVariableCommitHashFinder(final Environment environment) {
    // A null name selects DEFAULT_ENV_VARIABLE at lookup time.
    this(environment, null);
  }

  EnvironmentVariableCommitHashFinder(final Environment environment, final String environmentVariableName) {
    this.environment = environment;
    this.overwriteEnvironmentVariable = environmentVariableName;
  }

  @Override
  public Optional<String> tryGetCommitHash() {
    // A blank name, not only null, selects GIT_COMMIT. The value is not checked, so an empty
    // variable yields a present Optional.
    if (StringUtils.isBlank(overwriteEnvironmentVariable)) {
      return Optional.ofNullable(environment.getVariable(DEFAULT_ENV_VARIABLE));
    }

    return Optional.ofNullable(environment.getVariable(overwriteEnvironmentVariable));
  }

  @Override
  public String getDescription() {
    // Uses the same choice of name as tryGetCommitHash.
    return "environment variable " + (StringUtils.isBlank(overwriteEnvironmentVariable)
        ? DEFAULT_ENV_VARIABLE
        : overwriteEnvironmentVariable);
  }
}
