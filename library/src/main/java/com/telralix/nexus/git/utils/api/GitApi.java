package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

import zz.org.apache.commons.lang3.Validate;

public interface GitApi {

  /**
   * Five minutes.
   */
  int DEFAULT_TIMEOUT_IN_SECONDS = 300;

  String DEFAULT_COMMITTER_EMAIL = "";

  /**
   * Clones git repository or fetches remote references if target directory already contains git repository
   * - checking if target directory is git repository it's based on checking if target dir contains .git
   *
   * @param localDirectory - target local directory
   * for clone/fetch data
   * @param branch - branch to check out from the remote git repository URL given to the constructor - supported
   * formats for URLs
   * <p>
   * <ul>
   * <li> ssh : ssh://user@server/project.git or user@server:project.git</li>
   * <li> git : git://server/project.git</li>
   * <li> http : http://server/project.git</li>
   * </ul>
   * </p>
   * @return path where git repository has been cloned/fetched
   * @throws GitException
   */
  String cloneOrPullRepository(File localDirectory, String branch) throws GitException;

  /**
   * Clones git repository or fetches remote references if target directory already contains git repository
   * - checking if target directory is git repository it's based on checking if target dir contains .git
   *
   * @param localDirectory - target local directory
   * for clone/fetch data
   * @param branch - target branch to checkout from the remote git repository URL given to the constructor
   * (including branch prefixed with #)
   * <p>
   * <ul>
   * <li> ssh : ssh://user@server/project.git#branch or user@server:project.git#branch</li>
   * <li> git : git://server/project.git#branch</li>
   * <li> http : http://server/project.git#branch</li>
   * <li>azure cloud : https://dev.azure.com/<organization>/<project>/_git/<repository>#branch</li>
   * </ul>
   * </p>
   * @param commitHash - commit to check out
   * @return path where repository has been cloned/pulled and branch has been checked out
   * @throws GitException
   */
  String cloneOrPullRepository(File localDirectory, String branch, String commitHash) throws GitException;

  /**
   * Create remote branch
   *
   * @param repositoryPath local path to repository
   * @param branchName name of branch to be created
   * @return hash of latest commit on created branch
   * @throws GitException
   */
  String branch(File repositoryPath, String branchName) throws GitException;

  /**
   * Commit changes to branch
   *
   * @param repositoryPath local path to repository
   * @param committerName
   * @param committerEmail
   * @param message
   *
   * @return hash of latest commit on specified branch
   * @throws GitException
   */
  String commit(File repositoryPath, String committerName, String committerEmail, String message)
      throws GitException;

  /**
   * Push changes to remote repository
   *
   * @param repositoryPath local path to repository
   * @return hash of latest commit
   * @throws GitException
   */
  String push(File repositoryPath) throws GitException;

  /**
   * Get map of branch names and their head commits.
   *
   * @param repositoryUrl repository URL
   * @return repository branches and their head commits mapping.
   * @throws GitException
   */
  Map<String, String> getHeadCommitsForAllBranches(String repositoryUrl) throws GitException;

  /**
   * Get common ancestor commit for two rev commits
   *
   * @param repositoryPath local path to repository
   * @return commit hash
   * @throws GitException
   */
  String getCommonAncestorCommit(File repositoryPath, String branchOne, String branchTwo) throws GitException;

  /**
   * True only when the directory has no entries at all; hidden entries such as .git count. Only
   * the first entry is read. A path that is not a directory makes newDirectoryStream throw.
   */
  default boolean isDirEmpty(Path path) throws IOException {
    try (DirectoryStream<Path> directory = Files.newDirectoryStream(path)) {
      return !directory.iterator().hasNext();
    }
  }

  /**
   * Fails with IllegalArgumentException naming the absolute path, or "null". The null check comes
   * first so the path is never read from a null File.
   */
  default void validateTarget(File localDirectory) {
    Validate.isTrue(
        localDirectory != null && localDirectory.exists() && localDirectory.isDirectory(),
        "Target must already exist and be a directory: %s", localDirectory != null ? localDirectory.getAbsolutePath() : null);
  }

  /**
   * Used with matches(), so the whole string must be exactly 40 hex digits in either case.
   * Abbreviated hashes and longer ids are rejected.
   */
  Pattern COMMIT_HASH_PATTERN = Pattern.compile("([0-9a-f]){40}", Pattern.CASE_INSENSITIVE);

  /**
   * A null toVerify makes Pattern.matcher throw NullPointerException instead of failing
   * validation.
   */
  default void enforceCommitHash(final String toVerify, final String errorMessage) {
    Validate.isTrue(
        COMMIT_HASH_PATTERN.matcher(toVerify).matches(),
        errorMessage);
  }
}
