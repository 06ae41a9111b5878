/*
 * Resolves environment variables with caller-supplied overrides taking precedence over the process
 * environment. Also holds the variable names that Jenkins and GitLab CI use for the repository URL
 * and commit hash.
 */
package com.telralix.nexus.git.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the environment variables, whose values can be overridden.
 */
public class Environment
{
  private final Map<String, String> environmentOverride = new HashMap<>();

  public String getVariable(final String name) {
    // An override key wins even when it is mapped to null, and System.getenv is still called on
    // every lookup.
    return environmentOverride.getOrDefault(name, System.getenv(name));
  }

  public void addEnvironmentOverrides(final Map<String, String> environment) {
    if (environment != null) {
      // A null map is ignored, and repeated keys replace earlier overrides.
      environmentOverride.putAll(environment);
    }
  }

  public static class JenkinsCI
  {
    public static final String REPOSITORY_URL_ENV_VARIABLE = "GIT_URL";
    public static final String COMMIT_HASH_ENV_VARIABLE = "GIT_COMMIT";

    private JenkinsCI() {
      // Constants holder
    }
  }

  public static class GitLabCI
  {
    public static final String REPOSITORY_URL_ENV_VARIABLE = "CI_PROJECT_URL";
    public static final String COMMIT_HASH_ENV_VARIABLE = "CI_COMMIT_SHA";

    private GitLabCI() {
      // Constants holder
    }
  }
}
