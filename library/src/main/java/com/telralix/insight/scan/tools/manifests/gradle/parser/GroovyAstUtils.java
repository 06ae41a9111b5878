package com.telralix.insight.scan.tools.manifests.gradle.parser;

import java.util.Collections;
import java.util.List;

import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.GStringExpression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.Statement;

/**
 * What the build-script visitors read from the AST of method calls and values.
 */
final class GroovyAstUtils
{
  private GroovyAstUtils() {
  }

  static List<Expression> arguments(final MethodCallExpression call) {
    Expression arguments = call.getArguments();
    if (arguments instanceof TupleExpression) {
      return ((TupleExpression) arguments).getExpressions();
    }
    return Collections.singletonList(arguments);
  }

  /**
   * Returns the closure passed as the call's last argument, or {@code null}.
   */
  static ClosureExpression closureArgument(final MethodCallExpression call) {
    List<Expression> arguments = arguments(call);
    if (!arguments.isEmpty() && arguments.get(arguments.size() - 1) instanceof ClosureExpression) {
      return (ClosureExpression) arguments.get(arguments.size() - 1);
    }
    return null;
  }

  static List<Statement> statements(final ClosureExpression closure) {
    Statement code = closure.getCode();
    if (code instanceof BlockStatement) {
      return ((BlockStatement) code).getStatements();
    }
    return Collections.singletonList(code);
  }

  /**
   * Returns the method call that {@code statement} consists of, or {@code null}.
   */
  static MethodCallExpression methodCall(final Statement statement) {
    if (statement instanceof ExpressionStatement
        && ((ExpressionStatement) statement).getExpression() instanceof MethodCallExpression) {
      return (MethodCallExpression) ((ExpressionStatement) statement).getExpression();
    }
    return null;
  }

  /**
   * Returns a value as text: a constant's value, a GString with its {@code $name} / {@code ${expression}}
   * references, a variable or property reference as {@code ${name}}; {@code null} for anything else.
   */
  static String valueText(final Expression expression) {
    if (expression instanceof ConstantExpression) {
      Object value = ((ConstantExpression) expression).getValue();
      return value != null ? value.toString() : null;
    }
    if (expression instanceof GStringExpression) {
      return expression.getText();
    }
    if (expression instanceof VariableExpression || expression instanceof PropertyExpression) {
      return "${" + expression.getText() + "}";
    }
    return null;
  }
}
