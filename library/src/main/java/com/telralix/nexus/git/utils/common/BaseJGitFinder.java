/*
 * Opens a jGit Repository for the finders, either from an explicit path or, when the path is
 * blank, by discovery; the caller owns the returned repository and must close it.
 */
package com.telralix.nexus.git.utils.common;

import java.io.File;
import java.io.IOException;

import zz.org.apache.commons.lang3.StringUtils;
import zz.org.eclipse.jgit.lib.Repository;
import zz.org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Base implementation for a jGit reader
 */
public abstract class BaseJGitFinder {
  protected Repository getJGitRepository(final String repositoryPath) throws IOException {
    FileRepositoryBuilder builder = new FileRepositoryBuilder();
    if (!StringUtils.isBlank(repositoryPath)) {
      // The path is used as the git directory itself, not as a working tree to search from.
      builder = builder.setGitDir(new File(repositoryPath));
    } else {
      builder = builder.readEnvironment().findGitDir();
    }
    return builder.build();
  }
}
