package com.telralix.nexus.git.utils.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.org.apache.commons.lang3.StringUtils;
import zz.org.zeroturnaround.exec.InvalidExitValueException;
import zz.org.zeroturnaround.exec.ProcessExecutor;
import zz.org.zeroturnaround.exec.ProcessResult;

/**
 * This class provides basic utility methods for native git
 */
public class NativeGitUtils {
  public static final int DEFAULT_TIMEOUT_IN_SECONDS = 60;

  /**
   * Read once when the class loads; every later command uses the shell chosen here.
   */
  static final boolean IS_OS_WINDOWS = System.getProperty("os.name").startsWith("Windows");

  private static final Logger log = LoggerFactory.getLogger(NativeGitUtils.class);

  private static final List<String> WINDOWS_SHELL = Arrays.asList("cmd.exe", "/c");
  private static final List<String> LINUX_SHELL = Arrays.asList("/bin/sh", "-c");

  private NativeGitUtils() {}

  /**
   * Checks if native git is available using the default timeout
   *
   * @param gitExecutable the git executable to use, if not present the default value is git
   * @return {@code true} if it is available otherwise {@code false}
   */
  public static boolean isNativeGitAvailable(final String gitExecutable) {
    // A null executable becomes "git".
    return isNativeGitAvailable(DEFAULT_TIMEOUT_IN_SECONDS, Optional.ofNullable(gitExecutable).orElse("git"));
  }

  /**
   * Checks if native git with the provided timeout is available
   * <p>
   * The default value for timeout if not provided is 60 seconds, see {@link #DEFAULT_TIMEOUT_IN_SECONDS}
   *
   * @param timeoutInSeconds the timeout to wait for the git process to exit
   * @return {@code true} if it is available otherwise {@code false}
   */
  public static boolean isNativeGitAvailable(int timeoutInSeconds, final String gitExecutable) {
    try {
      // Only the version call decides the result. determineExecPath catches its own failures, so
      // an exec path error is logged but true is still returned.
      exec(timeoutInSeconds, gitExecutable, NativeGitCommands.VERSION.getCommands());
      determineExecPath(timeoutInSeconds, gitExecutable);

      return true;
    }
    catch (InvalidExitValueException e) {
      log.debug("Check for native git failed: " + e.getMessage());
      return false;
    }
    catch (Exception e) {
      log.error("Unable to determine if native git is available", e);
      return false;
    }
  }

  /**
   * Runs the git exec path command, logging an error if it cannot be ascertained.
   */
  private static void determineExecPath(int timeoutInSeconds, final String gitExecutable) {
    try {
      exec(timeoutInSeconds, gitExecutable, NativeGitCommands.EXEC_PATH.getCommands());
    }
    catch (InvalidExitValueException e) {
      log.error("Unexpected exit value ascertaining git exec path", e);
    }
    catch (IOException | InterruptedException | TimeoutException e) {
      log.error("Unable to determine exec path of git", e);
    }
  }

  /**
   * exitValue(0) makes any other exit code throw InvalidExitValueException. readOutput(true) is
   * needed so outputUTF8 has the output to log.
   */
  private static void exec(final int timeoutInSeconds, final String gitExecutable, final List<String> args) throws IOException, InterruptedException, TimeoutException {
    List<String> command = createCommandList(IS_OS_WINDOWS, gitExecutable, args);

    ProcessResult result = new ProcessExecutor()
        .command(command)
        .timeout(timeoutInSeconds, TimeUnit.SECONDS)
        .exitValue(0)
        .readOutput(true)
        .execute();

    log.debug("output of '{}': {}", String.join(" ", command), result.outputUTF8().trim());
  }

  /**
   * Builds the whole git call as one shell string. On Linux, ["--version"] gives ["/bin/sh", "-c",
   * "git --version"]. On Windows the string is also wrapped in an outer quote pair: "C:\Program
   * Files\Git\bin\git.exe" with ["--version"] gives ["cmd.exe", "/c", "\"\"C:\Program
   * Files\Git\bin\git.exe\" --version\""].
   */
  static List<String> createCommandList(final boolean isOSWindows, final String gitExecutable, final List<String> args) {
    // Repeated here because this method is package-visible and can be called directly with null.
    String git = Optional.ofNullable(gitExecutable).orElse("git");

    StringJoiner command = new StringJoiner(" ", wrap(isOSWindows), wrap(isOSWindows));
    command.add(wrapQuotesIfNeeded(git));
    for (String arg : args) {
      command.add(wrapQuotesIfNeeded(arg));
    }

    // Copied because Arrays.asList is fixed-size and the add below would throw.
    List<String> commands = new ArrayList<>(isOSWindows ? WINDOWS_SHELL : LINUX_SHELL);
    commands.add(command.toString());

    return commands;
  }

  /**
   * Only a plain space triggers quoting. Blank values pass through unchanged and still take a slot
   * in the joined string.
   */
  private static String wrapQuotesIfNeeded(final String s) {
    if (StringUtils.isBlank(s)) {
      return s;
    }
    else if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
      return s;
    }
    else if (s.contains("\"")) {
      // An embedded quote cannot be escaped in this scheme, so it is rejected with
      // IllegalArgumentException.
      throw new IllegalArgumentException("Command arguments cannot contain double quotes: " + s);
    }
    else if (s.contains(" ")) {
      return new StringBuilder().append('"').append(s).append('"').toString();
    }
    else {
      return s;
    }
  }

  private static String wrap(final boolean isOsWindows) {
    return isOsWindows ? "\"" : "";
  }
}
