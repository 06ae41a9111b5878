package com.telralix.nexus.git.utils.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The git invocations used by {@link NativeGitApi} and {@link NativeGitUtils}: the arguments that follow the git
 * executable; {@link #with(String...)} appends the arguments of a particular call.
 */
public enum NativeGitCommands
{
  VERSION("--version"),
  EXEC_PATH("--exec-path"),
  // <commit> <commit>: prints the best common ancestor
  MERGE_BASE("merge-base"),
  // <url>: prints "<hash>\trefs/heads/<branch>" for each branch
  LS_REMOTE("ls-remote", "--heads"),
  // <ref>: exit code 0 when the ref exists, 128 when it does not
  HEAD_EXISTS("rev-parse", "--verify"),
  // prints nothing when no tracked file differs from HEAD (untracked files are left out, as COMMIT leaves them)
  GIT_STATUS("status", "--porcelain", "--untracked-files=no"),
  // <key> <value>
  CONFIG_LOCAL("config", "--local"),
  CLEAN("clean", "-f", "-d"),
  // <branch or commit hash>
  CHECKOUT("checkout"),
  // <branch>: the branch tip into its remote-tracking branch (the fetch refspec maps it)
  SHALLOW_FETCH("fetch", "--depth", "1", "origin"),
  // <branch>: the whole history of the branch, also in a shallow clone
  DEEP_FETCH("fetch", "--depth", "2147483647", "origin"),
  // <ref>
  HARD_RESET("reset", "--hard"),
  // <branch>
  CREATE_BRANCH_AND_CHECKOUT("checkout", "-b"),
  HEAD_REF("rev-parse", "HEAD"),
  // <branch> <url> <directory>: nothing is checked out, as the sparse checkout is set up first; every branch is
  // tracked, so that fetching any branch updates its remote-tracking branch
  SHALLOW_CLONE("clone", "--no-checkout", "--depth", "1", "--no-single-branch", "--branch"),
  // <branch> <url> <directory>
  DEEP_CLONE("clone", "--no-checkout", "--branch"),
  // -m <message>: commits every change to tracked files
  COMMIT("commit", "--all"),
  // the current branch to the branch of the same name on origin, which becomes its upstream
  PUSH("push", "--set-upstream", "origin", "HEAD"),
  // the patterns are then written to .git/info/sparse-checkout
  SPARSE_CHECKOUT("config", "--local", "core.sparseCheckout", "true"),
  GET_ORIGIN("config", "--get", "remote.origin.url"),
  // <url>
  SET_ORIGIN("remote", "set-url", "origin");

  private final List<String> commands;

  NativeGitCommands(final String... commands) {
    this.commands = Collections.unmodifiableList(Arrays.asList(commands));
  }

  public List<String> getCommands() {
    return commands;
  }

  public List<String> with(final String... args) {
    List<String> command = new ArrayList<>(commands);
    command.addAll(Arrays.asList(args));
    return command;
  }
}
