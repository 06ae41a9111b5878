package com.telralix.insight.scan.hash;

/**
 * The algorithm that produced the digest of a {@link Hash}.
 */
public enum HashType
{
  SHA1
}
