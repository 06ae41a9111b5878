/*
 * Wraps JGit to keep one remote repository mirrored in local working directories, and to commit,
 * branch, push and query it there. cloneOrPullRepository either clones into an empty directory or
 * brings an existing clone to match the remote. It does the latter by cleaning, fetching and
 * hard-resetting to the remote branch head or to a given commit. The other operations open an
 * existing clone in the target directory, and each returns a commit id as a hex string. The remote
 * URL, the credentials and the clone timeout are fixed per instance and shared by every call.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.org.apache.commons.io.FileUtils;
import zz.org.apache.commons.lang3.StringUtils;
import zz.org.apache.commons.lang3.Validate;
import zz.org.eclipse.jgit.api.Git;
import zz.org.eclipse.jgit.api.ListBranchCommand;
import zz.org.eclipse.jgit.api.ResetCommand;
import zz.org.eclipse.jgit.api.errors.GitAPIException;
import zz.org.eclipse.jgit.lib.ObjectId;
import zz.org.eclipse.jgit.lib.Ref;
import zz.org.eclipse.jgit.lib.Repository;
import zz.org.eclipse.jgit.lib.StoredConfig;
import zz.org.eclipse.jgit.revwalk.RevCommit;
import zz.org.eclipse.jgit.revwalk.RevWalk;
import zz.org.eclipse.jgit.revwalk.filter.RevFilter;
import zz.org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import zz.org.eclipse.jgit.transport.CredentialsProvider;
import zz.org.eclipse.jgit.transport.PushResult;
import zz.org.eclipse.jgit.transport.RemoteRefUpdate;
import zz.org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class JGitApi
    implements GitApi
{
  private static final Logger log = LoggerFactory.getLogger(JGitApi.class);

  /**
   * Seconds allowed for the clone step; fetch, push and ls-remote in this class run without it.
   */
  private final int timeout;
  private final String repositoryUrl;
  private final CredentialsProvider credentialsProvider;

  /**
   * Git hosts that take a token as the password accept it with this fixed user name when no real
   * user is given.
   */
  static final String OAUTH2_USER = "oauth2";

  public JGitApi(int timeout, String repositoryUrl, String token, String username) {
    this.timeout = timeout;
    this.repositoryUrl = Validate.notEmpty(repositoryUrl, "Repository url is required");

    Validate.notEmpty(token, "Token is required");
    // Both branches send the token as the password; only the user name differs. A null or empty
    // username picks OAUTH2_USER.
    if (StringUtils.isNotEmpty(username)) {
      log.debug("Username '{}' was detected, using username/password authentication for {}", username, repositoryUrl);
      this.credentialsProvider = new UsernamePasswordCredentialsProvider(username, token);
    }
    else {
      log.debug("No username was detected, using OAuth token authentication for {}", repositoryUrl);
      this.credentialsProvider = new UsernamePasswordCredentialsProvider(OAUTH2_USER, token);
    }
    log.debug("Created JGitApi for repository '{}'.", repositoryUrl);
  }

  public JGitApi(String repositoryUrl, String token, String username) {
    this(DEFAULT_TIMEOUT_IN_SECONDS, repositoryUrl, token, username);
  }

  public JGitApi(String repositoryUrl, String token) {
    this(DEFAULT_TIMEOUT_IN_SECONDS, repositoryUrl, token, null);
  }

  /**
   * Clones the repository to the specified target -or- Fetches, cleans, resets, and pulls an existing repo
   */
  @Override
  public String cloneOrPullRepository(final File target, final String branch) throws GitException {
    return internalCloneOrPullRepository(target, branch, null);
  }

  /**
   * Clones the repository to the specified target -or- Fetches, cleans, resets, and pulls an existing repo
   */
  @Override
  public String cloneOrPullRepository(File target, String branch, String commitHash) throws GitException {
    // The hash is checked here, before any filesystem or network work in the shared helper.
    enforceCommitHash(commitHash, "Invalid commit hash provided");
    return internalCloneOrPullRepository(target, branch, commitHash);
  }

  private String internalCloneOrPullRepository(final File target, final String branch, final String commitHash)
      throws GitException
  {
    validateTarget(target);
    Validate.notEmpty(branch, "Branch is required");

    // The found repository is closed when this block ends, including after cleanResetAndPull
    // returns. A null result also covers a corrupt .git that findRepository has already wiped, so
    // that case falls through to a fresh clone.
    try (Repository existingRepo = findRepository(target)) {
      if (existingRepo != null) {
        // If the repository already exists, perform a hard reset and pull.
        return cleanResetAndPull(existingRepo, branch, commitHash);
      }
    }
    // If we are here, the repository does not exist, so we have to perform a clone.
    return cloneRepo(target, branch, commitHash);
  }

  @Override
  public String branch(File target, String branchName) throws GitException {
    // Needs an existing clone, or IllegalStateException is thrown; the new branch starts at the
    // current HEAD and becomes checked out.
    try (Repository existingRepo = findExistingRepository(target)) {
      try (Git git = Git.open(existingRepo.getDirectory())) {
        // branchExists also scans remote-tracking refs, but those keep their full name such as
        // refs/remotes/origin/x. So a plain name matches only a local branch.
        if (!branchExists(branchName, git)) {
          final Ref ref = git.checkout().setName(branchName).setCreateBranch(true).call();
          return ref.getObjectId().name();
        }
        else {
          throw new GitException("Branch already exists: " + branchName);
        }
      }
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed to create branch: " + branchName, e);
    }
  }

  @Override
  public String commit(File target, String username, String email, String message) throws GitException {
    // Only the empty string is replaced; a null email is passed on unchanged.
    if (Objects.equals("", email)) {
      // Insert a dummy empty email in place of a blank one.
      email = "<>";
    }
    try (Repository existingRepo = findExistingRepository(target)) {
      try (Git git = Git.open(existingRepo.getDirectory())) {
        // setAll stages modified and deleted tracked files before committing, like git commit -a.
        // Because empty commits are refused, a clean tree makes call() throw, which surfaces as
        // GitException.
        RevCommit commit = git.commit()
            .setAll(true)
            // Do not allow creating a commit if there are no changes.
            .setAllowEmpty(false)
            .setAuthor(username, email)
            .setCommitter(username, email)
            .setSign(false)
            .setMessage(message)
            .call();
        return commit.name();
      }
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed commit", e);
    }
  }

  @Override
  public String getCommonAncestorCommit(File target, String branchOne, String branchTwo) throws GitException {
    try (Repository existingRepo = findExistingRepository(target)) {
      try (RevWalk walk = new RevWalk(existingRepo)) {
        // Reset the walk to ensure it starts fresh
        walk.reset();

        // Resolve the heads of branches
        ObjectId obj1 = existingRepo.resolve("refs/remotes/origin/" + branchOne);
        if (obj1 == null) {
          throw new GitException("Branch '" + branchOne + "' does not exist");
        }
        RevCommit commit1 = walk.parseCommit(obj1);

        ObjectId obj2 = existingRepo.resolve("refs/remotes/origin/" + branchTwo);
        if (obj2 == null) {
          throw new GitException("Branch '" + branchTwo + "' does not exist");
        }
        RevCommit commit2 = walk.parseCommit(obj2);

        // Mark the start points of the walk
        walk.setRevFilter(RevFilter.MERGE_BASE);
        walk.markStart(commit1);
        walk.markStart(commit2);

        RevCommit mergeBase = walk.next();
        return mergeBase == null ? null : mergeBase.name();
      }
    }
    catch (IOException e) {
      throw new GitException("Failed to get common ancestor commit because: " + e.getMessage(), e);
    }
  }

  @Override
  public String push(File target) throws GitException {
    try (Repository existingRepo = findExistingRepository(target)) {
      try (Git git = Git.open(existingRepo.getDirectory())) {
        // Uses JGit's default push settings plus this instance's credentials.
        Iterable<PushResult> results = git.push().setCredentialsProvider(credentialsProvider).call();
        for (PushResult result : results) {
          for (RemoteRefUpdate update : result.getRemoteUpdates()) {
            RemoteRefUpdate.Status status = update.getStatus();
            // Any ref update other than OK or UP_TO_DATE aborts, e.g. REJECTED_NONFASTFORWARD when
            // the remote moved ahead. Updates checked before it may already have been applied on
            // the remote.
            if (!RemoteRefUpdate.Status.OK.equals(status) && !RemoteRefUpdate.Status.UP_TO_DATE.equals(status)) {
              throw new GitException("Failed to push with status: " + status);
            }
          }
        }
        Ref head = git.getRepository().findRef("HEAD");
        return head.getObjectId().name();
      }
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed push", e);
    }
  }

  @Override
  public Map<String, String> getHeadCommitsForAllBranches(String repositoryUrl) throws GitException {
    try {
      Map<String, Ref> refMap = Git.lsRemoteRepository()
          .setRemote(repositoryUrl)
          .setCredentialsProvider(credentialsProvider)
          .setHeads(true)
          .callAsMap();

      Map<String, String> resultMap = new HashMap<>();
      // Keys lose the refs/heads/ prefix, so refs/heads/feature/x maps to feature/x with its head
      // commit id.
      refMap.forEach((k, v) -> resultMap.put(k.substring("refs/heads/".length()), v.getObjectId().getName()));
      return resultMap;
    }
    catch (GitAPIException e) {
      throw new GitException("Failed to get head commits for all branches", e);
    }
  }

  private String cloneRepo(final File target, final String branch, final String commitHash)
      throws GitException
  {
    // isDirEmpty returns false on an I/O error, so an unreadable target is refused here too.
    if (!isDirEmpty(target.toPath())) {
      throw new IllegalStateException("Target directory for new clone is not empty: " + target.getAbsolutePath());
    }
    try (Git git = Git.cloneRepository()
        .setURI(repositoryUrl)
        .setCredentialsProvider(credentialsProvider)
        .setBranch(branch)
        .setCloneAllBranches(true)
        .setDirectory(target)
        .setTimeout(timeout)
        .call()) {
      // After the clone the requested branch is checked out locally, so this name check against
      // refs/heads/ normally succeeds.
      if (branchExists(branch, git)) {
        if (commitHash != null) {
          // Checking out a raw hash leaves the clone on a detached HEAD at that commit.
          checkoutCommit(target, commitHash);
          return commitHash;
        }
        else {
          return getHeadRef(git);
        }
      }
      else {
        throw new GitException("Branch '" + branch + "' does not exist");
      }
    }
    catch (IOException | GitAPIException e) {
      String msg = "Unable to clone from repoUrl '" + repositoryUrl + "'" + " with branch '" + branch + "'";
      if (commitHash != null) {
        msg += " and commit '" + commitHash + "'";
      }
      throw new GitException(msg, e);
    }
  }

  private void checkoutCommit(final File target, final String commitHash) throws IOException, GitAPIException {
    try (Git git = Git.open(target)) {
      git.checkout().setName(commitHash).call();
    }
  }

  /**
   * The method does not pull in the usual sense: it fetches, then moves the working tree onto the
   * remote state, and local commits and edits on the branch are discarded.
   */
  private String cleanResetAndPull(final Repository existingRepo, final String branch, final String commitHash)
      throws GitException
  {
    // This check must pass before the config is rewritten or the tree cleaned. That keeps a clone
    // of a different remote from being altered.
    validateRepository(existingRepo);

    try {
      ensureAllBranchesAreFetched(existingRepo);
    }
    catch (IOException e) {
      throw new GitException("Failed check/update git config in directory: " + existingRepo.getDirectory(), e);
    }

    try (Git git = Git.open(existingRepo.getDirectory())) {
      // Removes untracked files and directories first, so the later checkout cannot collide with
      // leftovers.
      git.clean().setCleanDirectories(true).call();
      git.fetch().setCredentialsProvider(credentialsProvider).call();

      if (commitHash == null) {
        // We need to do create a new branch if it doesn't already exist in the local repo cache.
        // Otherwise the following line will fail.
        boolean createBranch = !localBranchExists(branch, git);

        // Checkout the branch locally and reset it to the remote ref
        git.checkout().setCreateBranch(createBranch).setName(branch).call();
        // The hard reset to origin/branch drops any local divergence. Without it, a branch created
        // or left over locally would stay at its old commit.
        git.reset().setMode(ResetCommand.ResetType.HARD).setRef("origin/" + branch).call();
      }
      else {
        // check out and reset to a specific commit hash
        git.checkout().setName(commitHash).call();
        // After checking out the hash, HEAD is detached; the reset clears tracked changes left in
        // the tree.
        git.reset().setMode(ResetCommand.ResetType.HARD).setRef(commitHash).call();
      }

      // Determine the current branch HEAD
      if (commitHash == null) {
        Ref head = git.getRepository().findRef("HEAD");
        return head.getObjectId().name();
      }
      else {
        return commitHash;
      }
    }
    catch (IOException | GitAPIException e) {
      throw new GitException("Failed to reset and pull in directory: " + existingRepo.getDirectory(), e);
    }
  }

  private boolean localBranchExists(String branch, Git git) throws GitAPIException {
    // branchList with no list mode returns only local refs/heads entries.
    List<String> branchNames = git.branchList().call().stream().map(Ref::getName).collect(Collectors.toList());
    String refsBranch = "refs/heads/" + branch;
    return branchNames.contains(refsBranch);
  }

  private void ensureAllBranchesAreFetched(final Repository existingRepo) throws IOException {
    String expectedRefSpecs = "+refs/heads/*:refs/remotes/origin/*";
    StoredConfig config = existingRepo.getConfig();
    final String configString = config.getString("remote", "origin", "fetch");
    // The config file is written only when the value differs, so repeated calls leave it
    // untouched.
    if (!expectedRefSpecs.equals(configString)) {
      // Update the git config to fetch all branches.
      config.setString("remote", "origin", "fetch", expectedRefSpecs);
      config.save();
    }
  }

  private void validateRepository(final Repository existingRepo) throws GitException {
    StoredConfig config = existingRepo.getConfig();
    String remoteUrl = config.getString("remote", "origin", "url");
    if (remoteUrl == null) {
      throw new GitException("The repository does not have a remote url configured");
    }
    else if (!remoteUrl.equals(repositoryUrl)) {
      throw new GitException(
          "This repository is configured for a different remote url: " + remoteUrl + " than the one specified: "
              + repositoryUrl);
    }
  }

  /**
   * The caller owns the returned repository and must close it.
   */
  private Repository findExistingRepository(File target) {
    Repository existingRepo = findRepository(target);
    if (existingRepo == null) {
      throw new IllegalStateException("No repository present in target directory: " + target.getAbsolutePath());
    }
    return existingRepo;
  }

  /**
   * Returns null when no .git directory is present. It also returns null when the repository
   * cannot be opened, after logging the error and emptying the target directory. The caller then
   * sees an empty directory that can be cloned into.
   */
  Repository findRepository(final File target) {
    File dotGit = new File(target, ".git");
    if (!dotGit.isDirectory()) {
      return null;
    }
    try {
      return new FileRepositoryBuilder().setGitDir(dotGit).setMustExist(true).build();
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      cleanDirectory(target);
    }
    return null;
  }

  private void cleanDirectory(File dir) {
    try {
      FileUtils.cleanDirectory(dir);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private String getHeadRef(final Git git) throws IOException {
    // Assumes HEAD resolves; in a clone with no commits, findRef or getObjectId would give null
    // and this throws NullPointerException.
    return git.getRepository().findRef("HEAD").getObjectId().name();
  }

  private boolean branchExists(final String branch, final Git git) throws GitAPIException {
    return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call().stream().anyMatch(ref -> {
      // Only the local prefix is stripped, so local refs/heads/main compares as main while remote
      // refs keep their full path.
      String name = ref.getName().replaceAll("refs/heads/", "");
      return name.equals(branch);
    });
  }

  @Override
  public boolean isDirEmpty(Path directory) {
    try {
      // Wraps the interface's default check so callers get a boolean; an I/O failure is logged and
      // counted as not empty.
      return GitApi.super.isDirEmpty(directory);
    }
    catch (IOException e) {
      log.error("Failed to test if directory was empty: {}", directory, e);
      return false;
    }
  }
}
