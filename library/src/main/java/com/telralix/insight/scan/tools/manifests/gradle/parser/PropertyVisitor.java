/*
 * Walks a Groovy build script's syntax tree and records property assignments into the shared
 * BuildModel. visitMethodCallExpression counts how deep the walk is inside ext closures, and
 * visitBinaryExpression consults that count through propertyName to decide whether an assignment's
 * target is a property. Values are resolved by the model before they are stored, so they can only
 * refer to properties already recorded earlier in the walk.
 */
package com.telralix.insight.scan.tools.manifests.gradle.parser;

import com.telralix.insight.scan.tools.manifests.gradle.model.BuildModel;

import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.syntax.Types;

/**
 * Collects the values that {@code ext { name = ... }}, {@code ext.name = ...} (also on {@code project} or
 * {@code rootProject}) and {@code def name = ...} give to properties, in the script's order; a value that
 * refers to other properties is stored resolved, and one that cannot be resolved is not stored.
 */
public class PropertyVisitor
    extends CodeVisitorSupport
{
  private static final String EXT = "ext";

  private final BuildModel model;

  /**
   * A counter rather than a flag, so leaving a nested ext closure keeps the outer one in effect;
   * it also covers assignments in any closure nested inside an ext block.
   */
  private int extBlockDepth;

  public PropertyVisitor(final BuildModel model) {
    this.model = model;
  }

  @Override
  public void visitMethodCallExpression(final MethodCallExpression call) {
    ClosureExpression closure = GroovyAstUtils.closureArgument(call);
    if (EXT.equals(call.getMethodAsString()) && closure != null) {
      extBlockDepth++;
      try {
        super.visitMethodCallExpression(call);
      }
      finally {
        extBlockDepth--;
      }
    }
    else {
      super.visitMethodCallExpression(call);
    }
  }

  @Override
  public void visitBinaryExpression(final BinaryExpression expression) {
    // Only a plain "=" counts; compound assignments such as "+=" are not recorded.
    if (expression.getOperation().getType() == Types.ASSIGN) {
      String name = propertyName(expression);
      if (name != null) {
        String value = model.resolveProperties(GroovyAstUtils.valueText(expression.getRightExpression()));
        if (value != null) {
          model.setProperty(name, value);
        }
      }
    }
    // Still visits the children, so assignments nested inside this expression are found too.
    super.visitBinaryExpression(expression);
  }

  private String propertyName(final BinaryExpression assignment) {
    Expression left = assignment.getLeftExpression();
    // A bare name counts only when it is declared with def or sits inside an ext block; a plain "x
    // = 1" elsewhere is ignored.
    if (left instanceof VariableExpression
        && (assignment instanceof DeclarationExpression || extBlockDepth > 0)) {
      return ((VariableExpression) left).getName();
    }
    if (left instanceof PropertyExpression && isExt(((PropertyExpression) left).getObjectExpression())) {
      return ((PropertyExpression) left).getPropertyAsString();
    }
    return null;
  }

  private static boolean isExt(final Expression expression) {
    if (expression instanceof VariableExpression) {
      return EXT.equals(((VariableExpression) expression).getName());
    }
    // Matches "ext" and any "something.ext", so "project.ext.version = ..." yields the name
    // "version".
    return expression instanceof PropertyExpression
        && EXT.equals(((PropertyExpression) expression).getPropertyAsString());
  }
}
