package com.telralix.nexus.git.utils.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zz.org.eclipse.jgit.api.Git;
import zz.org.eclipse.jgit.lib.StoredConfig;

import static com.telralix.nexus.git.utils.commit.CommitHashFinderBuilderTest.capturing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepositoryUrlFinderBuilderTest
{
  @TempDir
  File dir;

  @Test
  void readsTheDefaultAndANamedEnvironmentVariableWithoutCredentials() {
    Map<String, String> environment = Map.of(
        "GIT_URL", "https://user:secret@example.com/org/repo.git",
        "CI_PROJECT_URL", "ssh://git@example.com/org/repo.git");
    assertEquals(Optional.of("https://example.com/org/repo"), new RepositoryUrlFinderBuilder()
        .withEnvironmentOverride(environment).withEnvironmentVariableDefault().build().tryGetRepositoryUrl());
    assertEquals(Optional.of("ssh://example.com/org/repo.git"), new RepositoryUrlFinderBuilder()
        .withEnvironmentOverride(environment).withEnvironmentVariableNamed("CI_PROJECT_URL").build()
        .tryGetRepositoryUrl());
  }

  @Test
  void readsTheOriginOfTheGitRepositoryAtAPath() throws Exception {
    try (Git git = Git.init().setDirectory(dir).call()) {
      StoredConfig config = git.getRepository().getConfig();
      config.setString("remote", "origin", "url", "http://token@example.com/repo.git");
      config.save();
    }
    RepositoryUrlFinder finder = new RepositoryUrlFinderBuilder()
        .withEnvironmentVariableNamed("NOT_SET_ANYWHERE_1")
        .withGitRepoAtPath(new File(dir, ".git").getPath())
        .build();
    assertEquals(Optional.of("http://example.com/repo"), finder.tryGetRepositoryUrl());
  }

  @Test
  void fallsBackAndLogsTheFallbackWhenNothingIsFound() {
    List<String> logged = new ArrayList<>();
    RepositoryUrlFinder finder = new RepositoryUrlFinderBuilder()
        .withGitRepoAtPath(dir.getPath())
        .withFallBack("https://example.com/fallback")
        .withLogger(capturing(logged))
        .build();

    assertEquals(Optional.of("https://example.com/fallback"), finder.tryGetRepositoryUrl());
    assertEquals(1, logged.size());
    assertTrue(logged.get(0).contains("https://example.com/fallback"), logged::toString);
  }

  @Test
  void masksUserAndPassword() {
    assertEquals("https://****:****@example.com/repo.git",
        RepositoryUrlFinderUtils.maskCredentialsFromUrl("https://user:secret@example.com/repo.git"));
    assertEquals("ssh://****:****@example.com/repo.git",
        RepositoryUrlFinderUtils.maskCredentialsFromUrl("ssh://git@example.com/repo.git"));
    assertEquals("https://example.com/repo.git",
        RepositoryUrlFinderUtils.maskCredentialsFromUrl("https://example.com/repo.git"));
  }
}
