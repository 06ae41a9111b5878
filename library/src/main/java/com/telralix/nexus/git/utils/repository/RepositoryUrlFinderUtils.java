/*
 * Cleans repository URLs for reporting: sanitizeUrl removes user info from http and ssh URLs and
 * then trims a trailing .git from http URLs, while maskCredentialsFromUrl keeps the URL shape but
 * hides the user info. Every public path rejects blank input with IllegalArgumentException, and
 * URLs that fail to parse are returned unchanged.
 */
package com.telralix.nexus.git.utils.repository;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.org.apache.commons.lang3.StringUtils;

/**
 * Utils class for manipulation of data found in a git repository
 */
public final class RepositoryUrlFinderUtils {
  private static final Logger log = LoggerFactory.getLogger(RepositoryUrlFinderUtils.class);

  /**
   * This method removes the user credentials from the url, and a trailing .git from http(s) urls.
   *
   * @param urlString a repository url
   * @return an url without user credentials and .git
   */
  public static String sanitizeUrl(final String urlString) {
    return stripDotGitFromUrl(Objects.requireNonNull(stripCredentialsFromUrl(urlString)));
  }

  private static String stripDotGitFromUrl(final String urlString) {
    throwExceptionIfBlank(urlString);
    if (urlString.startsWith("http") && urlString.endsWith(".git")) {
      return urlString.substring(0, urlString.length() - 4);
    }

    return urlString;
  }

  public static String maskCredentialsFromUrl(final String urlString) {
    throwExceptionIfBlank(urlString);
    if (urlString.startsWith("http") || urlString.startsWith("ssh")) {
      try {
        URI gitUri = new URI(urlString);
        String userCredentials = gitUri.getUserInfo();
        if (userCredentials != null) {
          return urlString.replace(userCredentials + "@", "****:****@");
        }
      }
      catch (URISyntaxException ex) {
        log.debug("url '{}' is not properly formatted", urlString, ex);
      }
    }

    return urlString;
  }

  private static String stripCredentialsFromUrl(final String urlString) {
    throwExceptionIfBlank(urlString);
    if (urlString.startsWith("http") || urlString.startsWith("ssh")) {
      try {
        URI gitUri = new URI(urlString);
        return urlString.replace(gitUri.getUserInfo() + "@", "");
      }
      catch (URISyntaxException ex) {
        // A malformed URL is logged at debug level and then returned unchanged below.
        log.debug("url '{}' is not properly formatted", urlString, ex);
      }
    }

    return urlString;
  }

  private static void throwExceptionIfBlank(String urlString) {
    if (StringUtils.isBlank(urlString)) {
      throw new IllegalArgumentException("url must not be blank");
    }
  }
}
