/*
 * Runs the shared git scenarios against NativeGitApi. It adds checks for its shallow sparse
 * checkout, for detecting a runnable git, and for keeping the access token out of error traces.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeGitApiTest
    extends GitApiTestBase
{
  private static final String TOKEN = "s3cr3t-t0ken";

  /** A file:// url, as git clones a plain path in full and ignores --depth; this way the clone is shallow. */
  @Override
  GitApi api(final String repositoryUrl) {
    return new NativeGitApi("file://" + repositoryUrl, TOKEN, null);
  }

  @Test
  void checksOutOnlyTheSupportedManifestsAndArchives() throws Exception {
    api(remote).cloneOrPullRepository(work, "main");

    // The shallow file exists only in a shallow clone, and README.md is missing because no sparse
    // pattern covers it.
    assertTrue(new File(work, ".git/shallow").isFile());
    assertTrue(new File(work, "pom.xml").isFile());
    assertTrue(new File(work, "sub/package.json").isFile());
    assertTrue(new File(work, "lib/app.jar").isFile());
    assertFalse(new File(work, "README.md").exists());
    List<String> patterns = Files.readAllLines(new File(work, ".git/info/sparse-checkout").toPath());
    assertTrue(patterns.containsAll(List.of("pom.xml", "package.json", "*.csproj", "*.jar", "*.zip")),
        patterns::toString);
  }

  @Test
  void nativeGitIsAvailableOnlyWhenItRuns() throws Exception {
    // Null is passed as the executable and git is expected to be found, as the shared tests
    // already run it.
    assertTrue(NativeGitUtils.isNativeGitAvailable(null));

    File notAProgram = new File(root, "git");
    Files.writeString(notAProgram.toPath(), "not a program");
    // A plain text file named git cannot run, so detection fails.
    assertFalse(NativeGitUtils.isNativeGitAvailable(notAProgram.getAbsolutePath()));
  }

  @Test
  void aFailingCommandEndsInGitExceptionWithTheTokenRedacted() {
    GitException e = assertThrows(GitException.class,
        () -> api(remote).getHeadCommitsForAllBranches(new File(root, "missing.git").getPath()));

    StringWriter trace = new StringWriter();
    e.printStackTrace(new PrintWriter(trace));
    // The trace names the token variable with its value redacted, and the token text appears
    // nowhere in it.
    assertTrue(trace.toString().contains("GIT_TOKEN=<redacted>"), trace::toString);
    assertFalse(trace.toString().contains(TOKEN), trace::toString);
  }
}
