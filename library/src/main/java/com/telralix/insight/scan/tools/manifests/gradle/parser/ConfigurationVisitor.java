package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.Statement;

/**
 * Collects the configurations that {@code configurations { }} declares and those that {@code extendsFrom}
 * links, each with the configurations it extends from.
 */
public class ConfigurationVisitor
    extends CodeVisitorSupport
{
  /**
   * The java and java-library plugins' configurations whose dependencies are on the compile or runtime class
   * path (compileOnly ones are on the compile class path).
   */
  static final List<String> STANDARD_COMPILE_SCOPE_CONFIGURATIONS = Arrays.asList(
      "api", "implementation", "compile", "compileOnly", "compileOnlyApi", "runtime", "runtimeOnly",
      "compileClasspath", "runtimeClasspath");

  private static final String EXTENDS_FROM = "extendsFrom";

  private final BuildModel model;

  public ConfigurationVisitor(final BuildModel model) {
    this.model = model;
  }

  @Override
  public void visitMethodCallExpression(final MethodCallExpression call) {
    ClosureExpression closure = GroovyAstUtils.closureArgument(call);
    if ("configurations".equals(call.getMethodAsString()) && closure != null) {
      for (Statement statement : GroovyAstUtils.statements(closure)) {
        declareConfiguration(statement);
      }
    }
    else if (EXTENDS_FROM.equals(call.getMethodAsString())) {
      addExtendsFrom(call);
    }
    else {
      super.visitMethodCallExpression(call);
    }
  }

  /**
   * Works out the configurations whose dependencies end up on the compile or runtime class path: the standard
   * ones and, as Gradle hands a configuration's dependencies on to those extending from it, every configuration
   * that one of these extends from, directly or not. Test configurations never count.
   */
  public void collectCompileScopeConfigurations() {
    Set<String> compileScope = new LinkedHashSet<>(STANDARD_COMPILE_SCOPE_CONFIGURATIONS);
    List<String> pending = new ArrayList<>(compileScope);
    Map<String, Set<String>> configurations = model.getConfigurations();
    while (!pending.isEmpty()) {
      String name = pending.remove(pending.size() - 1);
      for (String parent : configurations.getOrDefault(name, Collections.emptySet())) {
        if (!isTestConfiguration(parent) && compileScope.add(parent)) {
          pending.add(parent);
        }
      }
    }
    model.setCompileScopeConfigurations(compileScope);
  }

  private void declareConfiguration(final Statement statement) {
    if (!(statement instanceof ExpressionStatement)) {
      return;
    }
    Expression expression = ((ExpressionStatement) statement).getExpression();
    if (expression instanceof VariableExpression) {
      model.addConfiguration(((VariableExpression) expression).getName(), Collections.emptySet());
    }
    else if (expression instanceof MethodCallExpression) {
      MethodCallExpression call = (MethodCallExpression) expression;
      ClosureExpression closure = GroovyAstUtils.closureArgument(call);
      if (EXTENDS_FROM.equals(call.getMethodAsString())) {
        addExtendsFrom(call);
      }
      else if (call.isImplicitThis() && closure != null) {
        // name { extendsFrom other, ... }
        Set<String> parents = new LinkedHashSet<>();
        for (Statement closureStatement : GroovyAstUtils.statements(closure)) {
          MethodCallExpression inner = GroovyAstUtils.methodCall(closureStatement);
          if (inner != null && inner.isImplicitThis() && EXTENDS_FROM.equals(inner.getMethodAsString())) {
            parents.addAll(configurationNames(inner));
          }
        }
        model.addConfiguration(call.getMethodAsString(), parents);
      }
    }
  }

  /**
   * {@code name.extendsFrom(other, ...)}, where each name may also be written {@code configurations.name}.
   */
  private void addExtendsFrom(final MethodCallExpression call) {
    String name = configurationName(call.getObjectExpression());
    if (name != null) {
      model.addConfiguration(name, configurationNames(call));
    }
  }

  private static Set<String> configurationNames(final MethodCallExpression call) {
    Set<String> names = new LinkedHashSet<>();
    for (Expression argument : GroovyAstUtils.arguments(call)) {
      String name = configurationName(argument);
      if (name != null) {
        names.add(name);
      }
    }
    return names;
  }

  private static String configurationName(final Expression expression) {
    if (expression instanceof VariableExpression && !((VariableExpression) expression).isThisExpression()) {
      return ((VariableExpression) expression).getName();
    }
    if (expression instanceof PropertyExpression
        && "configurations".equals(((PropertyExpression) expression).getObjectExpression().getText())) {
      return ((PropertyExpression) expression).getPropertyAsString();
    }
    return null;
  }

  private static boolean isTestConfiguration(final String name) {
    return name.startsWith("test") || name.contains("Test");
  }
}
