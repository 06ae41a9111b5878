package com.telralix.nexus.git.utils.commit;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

import zz.org.eclipse.jgit.api.Git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class CommitHashFinderBuilderTest
{
  @TempDir
  File dir;

  @Test
  void readsTheDefaultAndANamedEnvironmentVariable() {
    Map<String, String> environment = Map.of("GIT_COMMIT", "abc123", "CI_COMMIT_SHA", "def456");
    assertEquals(Optional.of("abc123"), new CommitHashFinderBuilder().withEnvironmentOverride(environment)
        .withEnvironmentVariableDefault().build().tryGetCommitHash());
    assertEquals(Optional.of("def456"), new CommitHashFinderBuilder().withEnvironmentOverride(environment)
        .withEnvironmentVariableNamed("CI_COMMIT_SHA").build().tryGetCommitHash());
  }

  @Test
  void readsTheHeadOfTheGitRepositoryAtAPath() throws Exception {
    String head;
    try (Git git = Git.init().setDirectory(dir).call()) {
      head = git.commit().setMessage("first").setAuthor("t", "t@t").setCommitter("t", "t@t").call().name();
    }
    CommitHashFinder finder = new CommitHashFinderBuilder()
        .withEnvironmentVariableNamed("NOT_SET_ANYWHERE_1")
        .withGitRepoAtPath(new File(dir, ".git").getPath())
        .build();
    assertEquals(Optional.of(head), finder.tryGetCommitHash());
  }

  @Test
  void fallsBackAndLogsTheFallbackWhenNothingIsFound() {
    List<String> logged = new ArrayList<>();
    CommitHashFinder finder = new CommitHashFinderBuilder()
        .withEnvironmentVariableNamed("NOT_SET_ANYWHERE_1")
        .withGitRepoAtPath(dir.getPath())
        .withFallBack("fallback-hash")
        .withLogger(capturing(logged))
        .build();

    assertEquals(Optional.of("fallback-hash"), finder.tryGetCommitHash());
    assertEquals(1, logged.size());
    assertTrue(logged.get(0).contains("fallback-hash"), logged::toString);
    assertTrue(logged.get(0).contains("environment variable NOT_SET_ANYWHERE_1, jGit"), logged::toString);
  }

  /** A logger that records each message with its arguments. */
  public static Logger capturing(final List<String> logged) {
    return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
        (proxy, method, args) -> {
          if (method.getReturnType() == boolean.class) {
            return true;
          }
          logged.add(Arrays.deepToString(args));
          return null;
        });
  }
}
