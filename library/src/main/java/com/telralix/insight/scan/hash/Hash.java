package com.telralix.insight.scan.hash;

import java.util.Arrays;
import java.util.Objects;

/**
 * A hash of a class or of one of its members: the hash type, the digest bytes and the stats bytes (none for
 * fields). Equal by value, as hashes are gathered in sets.
 */
public class Hash
{
  private final HashType type;

  private final byte[] digest;

  private final byte[] stats;

  public Hash(final HashType type, final byte[] digest, final byte[] stats) {
    this.type = type;
    this.digest = digest;
    this.stats = stats;
  }

  /**
   * @return the counts that go with the digest (see JavaClassDigestStats, JavaMethodDigestStats), null for fields
   */
  public byte[] getStats() {
    return stats;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Hash)) {
      return false;
    }
    final Hash other = (Hash) o;
    return type == other.type && Arrays.equals(digest, other.digest) && Arrays.equals(stats, other.stats);
  }

  @Override
  public int hashCode() {
    return 31 * (31 * Objects.hashCode(type) + Arrays.hashCode(digest)) + Arrays.hashCode(stats);
  }
}
