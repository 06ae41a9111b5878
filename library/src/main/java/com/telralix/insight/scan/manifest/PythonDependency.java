/*
 * Parses a Python requirement string into a name, optional bracketed extras, a comparison operator
 * and a version, and renders those fields back as text. fromString splits at the leftmost operator
 * it finds, then pulls extras out of the name part.
 */
package com.telralix.insight.scan.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed Python dependency.
 */
public final class PythonDependency
{
  /**
   * Version operators, from longest to shortest.
   */
  static final String[] VERSION_OPERATORS = {"===", "~=", "==", "!=", "<=", ">=", "<", ">"};

  public String name;

  public final List<String> extras = new ArrayList<>();

  public String operator;

  public String version;

  /**
   * Parse a dependency from its string representation.
   */
  public static PythonDependency fromString(final String dependencyString) {
    PythonDependency dependency = new PythonDependency();

    // find the left-most matching operator
    int minOperatorAt = Integer.MAX_VALUE;
    // Each operator is tried, and a match replaces the current split only when it lies strictly
    // further left, so at equal positions the longer operator listed first stays: for "foo===1",
    // "===" and "==" both sit at 3, and "===" is kept.
    for (String operator : VERSION_OPERATORS) {
      int operatorAt = dependencyString.indexOf(operator);
      // A match at index 0 is ignored, so an operator with no name before it leaves the string
      // unsplit.
      if (operatorAt > 0 && operatorAt < minOperatorAt) {
        dependency.name = dependencyString.substring(0, operatorAt).trim();
        dependency.operator = operator;
        dependency.version = dependencyString.substring(operatorAt + operator.length()).trim();
        minOperatorAt = operatorAt;
      }
    }

    // If dependency has no version but does have a URL then prevent return of dependency
    if (dependency.name == null) {
      // Without any operator, text containing "@" yields null; otherwise the whole untrimmed
      // string becomes the name.
      if (!dependencyString.contains("@")) {
        dependency.name = dependencyString;
      }
      else {
        return null;
      }
    }

    // look for extras within square brackets
    int extrasAt = dependency.name.indexOf("[");
    // For "pkg[a, b]" the name becomes "pkg" and the extras "a" and "b"; without a closing "]" the
    // name is still cut, but no extras are kept.
    if (extrasAt > 0) {
      String extrasString = dependency.name.substring(extrasAt + 1);
      dependency.name = dependency.name.substring(0, extrasAt).trim();
      if (extrasString.endsWith("]")) {
        extrasString = extrasString.substring(0, extrasString.length() - 1);
        String[] extras = extrasString.split(",");
        for (String extra : extras) {
          dependency.extras.add(extra.trim());
        }
      }
    }

    return dependency;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    if (name != null) {
      result.append(name);

      if (!extras.isEmpty()) {
        result.append('[');
        result.append(extras.get(0));
        for (int i = 1; i < extras.size(); i++) {
          result.append(',').append(extras.get(i));
        }
        result.append(']');
      }

      if (operator != null && version != null) {
        result.append(operator).append(version);
      }
    }
    return result.toString();
  }
}
