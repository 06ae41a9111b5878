package com.telralix.nexus.git.utils;

import com.telralix.clm.dto.model.component.ComponentDisplayName;
import com.telralix.clm.dto.model.component.ComponentDisplayNameUtil;
import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import zz.org.apache.commons.lang3.ArrayUtils;
import zz.org.apache.commons.lang3.StringUtils;
import zz.org.apache.commons.lang3.Validate;

/**
 * Generates version-remediation titles suitable for use as branch names. A title is composed of
 * parts separated by "/".
 *
 * <p>The first part is optional. When present, it is a prefix that logically groups similar
 * version-remediations, for example an application name.
 *
 * <p>The remaining parts are the named parts of the display name of the component that will be
 * remediated, followed by "-to-" and the target version.
 *
 * <p>Every part is stripped of control characters and of sequences that Git prohibits in branch
 * names, and is abbreviated to a maximum part length. The whole title is abbreviated to a maximum
 * total length.
 */
public class VersionRemediationTitleGenerator
{
  private static final String DELIM = "/";

  private static final String REMEDIATION_DELIM = "-to-";

  static final String[] BANNED = ArrayUtils.toArray(
      "?", "*", "\\", "~", "^", ":", "@{", "[", "..", "//", ".lock", "./");

  /**
   * Every banned sequence is removed outright.
   */
  private static final String[] REPLACEMENTS = new String[BANNED.length];

  static {
    Arrays.fill(REPLACEMENTS, "");
  }

  private final int maxPartLength;

  private final int maxTotalLength;

  public VersionRemediationTitleGenerator() {
    this(50, 243);
  }

  /**
   * Both limits must be at least 2, since abbreviating with the one-character "_" marker throws
   * for smaller widths.
   */
  public VersionRemediationTitleGenerator(int maxPartLength, final int maxTotalLength) {
    this.maxPartLength = maxPartLength;
    this.maxTotalLength = maxTotalLength;
  }

  /**
   * Generates a version-remediation title.
   *
   * @param prefix An optional prefix to apply to every title, for example an application name. It is
   * sanitized like the other parts. May be null or empty.
   * @param component Identifies the component or transitive component that the remediation is applied to.
   * Must not be null.
   * @param version Version that the component is remediated to. Must not be null or empty.
   * @return A title that is suitable for use as a Git branch name.
   */
  public String generateBranchNameForVersionRemediation(
      final String prefix,
      final ComponentIdentifier component,
      final String version)
  {
    Validate.notNull(component, "ComponentIdentifier is required");
    component.validate();
    Validate.notEmpty(version, "Version is required");
    final List<String> namedParts = new ArrayList<>();
    // A null or empty prefix adds neither a leading part nor a leading "/".
    if (!StringUtils.isEmpty(prefix)) {
      namedParts.add(sanitize(prefix));
    }

    final ComponentDisplayName displayName = ComponentDisplayNameUtil.fromIdentifier(component);
    // Display-name parts without a field are dropped; only named parts go into the title.
    namedParts.addAll(displayName.parts.stream()
        .filter(part -> part.field != null)
        .map(part -> sanitize(part.value))
        .collect(Collectors.toList()));

    final StringBuilder title = new StringBuilder();
    title.append(StringUtils.join(namedParts, DELIM))
        .append(REMEDIATION_DELIM)
        .append(sanitize(version));

    // An overlong title is cut to maxTotalLength - 1 characters plus "_": with a limit of 10,
    // "abcdefghijkl" becomes "abcdefghi_".
    return StringUtils.abbreviate(title.toString(), "_", maxTotalLength);
  }

  public int getMaxTotalLength() {
    return maxTotalLength;
  }

  /**
   * Steps run in this order: control characters out, banned sequences out, one leading and one
   * trailing "/" removed, whitespace trimmed, then abbreviation to maxPartLength with "_".
   */
  private String sanitize(final String source) {
    return StringUtils.abbreviate(
        StringUtils.trim(
            StringUtils.removeEnd(
                StringUtils.removeStart(
                    StringUtils.replaceEach(removeControlCharacters(source), BANNED, REPLACEMENTS), DELIM), DELIM)),
        "_", maxPartLength);
  }

  /**
   * Drops code points below 32 and DEL. Working on code points keeps surrogate pairs, so
   * characters beyond the BMP survive.
   */
  private String removeControlCharacters(final String source) {
    return source.codePoints()
        .filter(i -> i >= 32 && i != 127)
        .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
        .toString();
  }
}
