/*
 * Carries an error message and a flag marking whether it was a system error.
 */
package com.telralix.insight.brain.client;

public class ErrorData
{
  public String errorMessage;
  public boolean isSystemError;
}
