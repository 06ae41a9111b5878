/*
 * Runs the same git scenarios against whichever GitApi a subclass returns from api. Before each
 * test, createRemote builds a seed repository with three commits and bare-clones it as the remote:
 * a base commit, then a feature branch that edits pom.xml and a main branch that edits README.md.
 * work starts empty as the clone target. Results are checked with the git command line through the
 * static git helper, which fails the test on a nonzero exit.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The operations that JGitApi and NativeGitApi share, against a local bare repository whose main and feature branches
 * fork from the commit {@link #base}.
 */
abstract class GitApiTestBase
{
  @TempDir
  File root;

  /**
   * Working repository where commits are made and later pushed to the remote.
   */
  File seed;

  /**
   * Empty folder that the api clones into.
   */
  File work;

  /**
   * Absolute path of the bare clone, passed to the api as its repository URL.
   */
  String remote;

  String base;

  /**
   * Tip commit ids of main and feature as first pushed to the remote.
   */
  String mainHead;

  String featureHead;

  abstract GitApi api(String repositoryUrl);

  @BeforeEach
  void createRemote() throws Exception {
    seed = new File(root, "seed");
    seed.mkdirs();
    git(seed, "init", "-q", "-b", "main");
    write(seed, "pom.xml", "<project>1</project>");
    write(seed, "README.md", "readme");
    write(seed, "sub/package.json", "{}");
    write(seed, "lib/app.jar", "jar");
    git(seed, "add", ".");
    base = commit("base");
    git(seed, "checkout", "-q", "-b", "feature");
    write(seed, "pom.xml", "<project>feature</project>");
    featureHead = commit("feature");
    // Returning to main before the last commit leaves seed on main, which the pull test relies on
    // when it commits and pushes main.
    git(seed, "checkout", "-q", "main");
    write(seed, "README.md", "main");
    mainHead = commit("main");
    remote = new File(root, "remote.git").getAbsolutePath();
    git(root, "clone", "-q", "--bare", seed.getPath(), remote);
    work = new File(root, "work");
    work.mkdirs();
  }

  @Test
  void clonesABranchAndPullsAfterTheRemoteMovedOn() throws Exception {
    GitApi api = api(remote);
    assertEquals(mainHead, api.cloneOrPullRepository(work, "main"));
    assertEquals("<project>1</project>", read(work, "pom.xml"));

    // The new commit is made in seed and pushed straight to the remote, so the second call must
    // pull into the existing clone.
    write(seed, "pom.xml", "<project>2</project>");
    String moved = commit("moved on");
    git(seed, "push", "-q", remote, "main");

    assertEquals(moved, api.cloneOrPullRepository(work, "main"));
    assertEquals("<project>2</project>", read(work, "pom.xml"));
  }

  @Test
  void clonesAtAGivenCommit() throws Exception {
    assertEquals(base, api(remote).cloneOrPullRepository(work, "feature", base));
    // HEAD of the clone is base even though feature's tip is a later commit.
    assertEquals(base, git(work, "rev-parse", "HEAD"));
    assertEquals("<project>1</project>", read(work, "pom.xml"));
  }

  @Test
  void createsABranchCommitsAndPushesIt() throws Exception {
    GitApi api = api(remote);
    api.cloneOrPullRepository(work, "main");
    assertEquals(mainHead, api.branch(work, "fix"));
    // A second branch with the same name fails with GitException, and so does a commit with
    // nothing changed.
    assertThrows(GitException.class, () -> api.branch(work, "fix"));
    assertThrows(GitException.class, () -> api.commit(work, "bot", "", "Nothing"));

    write(work, "pom.xml", "<project>fixed</project>");
    String fix = api.commit(work, "bot", "", "Fix pom");
    assertNotEquals(mainHead, fix);
    assertEquals("bot: Fix pom", git(work, "log", "-1", "--format=%an: %s"));
    assertEquals(fix, api.push(work));

    // After the push, the remote lists the new branch next to main and feature.
    assertEquals(Map.of("main", mainHead, "feature", featureHead, "fix", fix),
        api.getHeadCommitsForAllBranches(remote));
  }

  @Test
  void findsTheCommonAncestorOfTwoBranches() throws Exception {
    GitApi api = api(remote);
    api.cloneOrPullRepository(work, "main");
    assertEquals(base, api.getCommonAncestorCommit(work, "main", "feature"));
  }

  String commit(final String message) throws Exception {
    git(seed, "commit", "-q", "-a", "-m", message);
    return git(seed, "rev-parse", "HEAD");
  }

  static String git(final File dir, final String... args) throws Exception {
    // The -c settings give every command an identity, so commits work without any global git
    // configuration.
    List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=t", "-c", "user.email=t@t"));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    // stderr is merged into stdout and read before waitFor. Trimming lets rev-parse return a bare
    // commit id, and the output also serves as the failure message.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    assertEquals(0, process.waitFor(), output);
    return output;
  }

  static void write(final File dir, final String path, final String content) throws Exception {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), content);
  }

  static String read(final File dir, final String path) throws Exception {
    return Files.readString(new File(dir, path).toPath());
  }
}
