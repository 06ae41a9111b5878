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

  int DEFAULT_TIMEOUT_IN_SECONDS = 300;

  String DEFAULT_COMMITTER_EMAIL = "";

  /**
   * Clones git repository or fetches remote references if target directory already contains git repository
   * - checking if target directory is git repository it's based on checking if target dir contains .git
   *
   * @param localDirectory - target local directory
   * for clone/fetch data
   * @param repositoryUrl - remote git repository URL - supported formats for URLs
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
  String cloneOrPullRepository(File localDirectory, String repositoryUrl) throws GitException;

  /**
   * Clones git repository or fetches remote references if target directory already contains git repository
   * - checking if target directory is git repository it's based on checking if target dir contains .git
   *
   * @param localDirectory - target local directory
   * for clone/fetch data
   * @param repositoryUrl - remote git repository URL (including branch prefixed with #)
   * <p>
   * <ul>
   * <li> ssh : ssh://user@server/project.git#branch or user@server:project.git#branch</li>
   * <li> git : git://server/project.git#branch</li>
   * <li> http : http://server/project.git#branch</li>
   * <li>azure cloud : https://dev.azure.com/<organization>/<project>/_git/<repository>#branch</li>
   * </ul>
   * </p>
   * @param branch - target branch to checkout
   * @return path where repository has been cloned/pulled and branch has been checked out
   * @throws GitException
   */
  String cloneOrPullRepository(File localDirectory, String repositoryUrl, String branch) throws GitException;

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
   * @param branchName
   * @param committerName
   * @param committerEmail
   *
   * @return hash of latest commit on specified branch
   * @throws GitException
   */
  String commit(File repositoryPath, String branchName, String committerName, String committerEmail)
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
  String getCommonAncestorCommit(File repositoryPath, String Commit1, String Commit2) throws GitException;

  default boolean isDirEmpty(Path path) throws IOException {
    try (DirectoryStream<Path> directory = java.nio.file.Files.newDirectoryStream(path)) {
      return !directory.iterator().hasNext();
    }
  }

  default void validateTarget(File localDirectory) {
    Validate.isTrue(
        localDirectory != null && localDirectory.exists() && localDirectory.isDirectory(),
        "Target must already exist and be a directory: %s", localDirectory != null ? localDirectory.getAbsolutePath() : null);
  }

  Pattern COMMIT_HASH_PATTERN = Pattern.compile("([0-9a-f]){40}", Pattern.CASE_INSENSITIVE);

  default void enforceCommitHash(final String toVerify, final String errorMessage) {
    Validate.isTrue(
        COMMIT_HASH_PATTERN.matcher(toVerify).matches(),
        errorMessage);
  }
}
