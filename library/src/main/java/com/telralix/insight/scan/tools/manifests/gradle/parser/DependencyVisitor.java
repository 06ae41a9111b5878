/*
 * Walks a Groovy build-script AST and turns each dependencies call that takes a closure into
 * GradleDependency entries on the shared BuildModel. Each implicit-this call statement in that
 * closure is a declaration, and its method name is the configuration. Each string or GString
 * argument is split into colon-separated coordinates with an optional @extension. Each map
 * argument is read by key. Any other call is passed to the superclass, which walks on into its
 * arguments and closures, so dependencies blocks nested in other calls are still reached.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;
import com.telralix.insight.scan.tools.manifests.gradle.model.GradleDependency;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.GStringExpression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.MapExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.stmt.Statement;

/**
 * Collects the external dependencies that {@code dependencies { }} blocks declare, in string notation
 * ({@code 'group:name:version[:classifier][@extension]'}) or map notation ({@code group:, name:, version:,
 * classifier:, ext:}), each with its configuration.
 */
public class DependencyVisitor
    extends CodeVisitorSupport
{
  private final BuildModel model;

  public DependencyVisitor(final BuildModel model) {
    this.model = model;
  }

  @Override
  public void visitMethodCallExpression(final MethodCallExpression call) {
    ClosureExpression closure = GroovyAstUtils.closureArgument(call);
    if ("dependencies".equals(call.getMethodAsString()) && closure != null) {
      for (Statement statement : GroovyAstUtils.statements(closure)) {
        MethodCallExpression declaration = GroovyAstUtils.methodCall(statement);
        // Only bare calls such as implementation 'g:n:v' are read. Statements that are not method
        // calls, and calls on an explicit object, are skipped.
        if (declaration != null && declaration.isImplicitThis()) {
          addDependencies(declaration);
        }
      }
    }
    else {
      // A dependencies call that has no closure argument also goes here and adds nothing itself.
      super.visitMethodCallExpression(call);
    }
  }

  /**
   * {@code configuration 'g:n:v', ...}, {@code configuration('g:n:v') { ... }} or
   * {@code configuration group: 'g', name: 'n', version: 'v'}.
   */
  private void addDependencies(final MethodCallExpression declaration) {
    String configuration = declaration.getMethodAsString();
    for (Expression argument : GroovyAstUtils.arguments(declaration)) {
      // Other argument kinds, such as a trailing configuration closure or a non-string constant,
      // are ignored.
      if (argument instanceof MapExpression) {
        addMapNotation(configuration, (MapExpression) argument);
      }
      else if (argument instanceof GStringExpression
          || (argument instanceof ConstantExpression && ((ConstantExpression) argument).getValue() instanceof String)) {
        addStringNotation(configuration, GroovyAstUtils.valueText(argument));
      }
    }
  }

  private void addStringNotation(final String configuration, final String notation) {
    String coordinates = notation;
    String extension = null;
    // The last '@' splits off the extension. For 'g:n:1.0:jdk8@zip', coordinates become
    // 'g:n:1.0:jdk8' and the extension becomes 'zip'.
    int at = notation.lastIndexOf('@');
    if (at >= 0) {
      coordinates = notation.substring(0, at);
      extension = notation.substring(at + 1);
    }
    String[] parts = coordinates.split(":");
    // At least group and name are needed, so 'foo' alone is dropped. For 'g:n', version and
    // classifier stay null, and parts after the fourth are ignored.
    if (parts.length >= 2) {
      model.addDependency(new GradleDependency(configuration, parts[0], parts[1],
          parts.length > 2 ? parts[2] : null, parts.length > 3 ? parts[3] : null, extension));
    }
  }

  private void addMapNotation(final String configuration, final MapExpression map) {
    Map<String, String> values = new HashMap<>();
    for (MapEntryExpression entry : map.getMapEntryExpressions()) {
      // Each key is taken from its expression text, and each value comes from valueText, which can
      // be null for values it does not read.
      values.put(entry.getKeyExpression().getText(), GroovyAstUtils.valueText(entry.getValueExpression()));
    }
    // Only name is required. group, version, classifier and ext may be missing and then pass null,
    // and the ext key becomes the extension.
    if (values.get("name") != null) {
      model.addDependency(new GradleDependency(configuration, values.get("group"), values.get("name"),
          values.get("version"), values.get("classifier"), values.get("ext")));
    }
  }
}
