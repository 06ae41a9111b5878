/*
 * Runs the shared git scenarios against JGitApi with a fixed token.
 */
package com.telralix.nexus.git.utils.api;

class JGitApiTest
    extends GitApiTestBase
{
  @Override
  GitApi api(final String repositoryUrl) {
    return new JGitApi(repositoryUrl, "token");
  }
}
