package com.telralix.nexus.git.utils.api;

import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.file.ManifestContentProcessor;
import com.telralix.insight.scan.model.ScanConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.org.apache.commons.lang3.StringUtils;
import zz.org.apache.commons.lang3.Validate;
import zz.org.zeroturnaround.exec.InvalidExitValueException;
import zz.org.zeroturnaround.exec.MessageLogger;
import zz.org.zeroturnaround.exec.MessageLoggers;
import zz.org.zeroturnaround.exec.ProcessExecutor;
import zz.org.zeroturnaround.exec.ProcessResult;

/**
 * Implementation of {@link GitApi} which interfaces with a native git installation.
 */
public class NativeGitApi
    implements GitApi
{
    public static final String GIT_IN_PATH = "git";
    public static final String SSH_PREFIX = "ssh://";
    public static final String HTTPS_PREFIX = "https://";
    public static final String HTTP_PREFIX = "http://";
    public static final String SSH_REGEX = "^(?!http).*@?.+:.*";

    private static final List<String> SUPPORTED_GIT_NAMES = Arrays.asList(GIT_IN_PATH, GIT_IN_PATH + ".exe");

    private static final Logger log = LoggerFactory.getLogger(NativeGitApi.class);
    static final Integer EXIT_CODE_SUCCESS = 0;

    // Additionally accepted exit code when checking whether a branch ref exists
    private static final Integer EXIT_CODE_FAILURE_128 = 128;

    /**
     * Built once when the class loads. The LinkedHashSet drops duplicates and keeps insertion
     * order, so the same file is written on every run.
     */
    private static final Set<String> SPARSE_CHECKOUT_FILE_PATTERNS = loadSparseCheckoutFilePatterns();

    public static final String URL_SEPARATOR = "/";

    public static final String GIT_SUFFIX = ".git";

    public static final String EMPTY_STRING = "";

    /**
     * Builds the file patterns written to the sparse-checkout file, so only files relevant for scanning are checked out.
     */
    private static Set<String> loadSparseCheckoutFilePatterns() {
        Set<String> filePatterns = new LinkedHashSet<>();

        // Supported manifest files
        filePatterns.addAll(ManifestContentProcessor.SupportedManifest.getListing());
        filePatterns.add("*.csproj");

        filePatterns.add("*.tfplan");

        // Archive types supported by the file scanner
        FileScanner fileScanner = new FileScanner(null, null);
        ScanConfiguration scanConfiguration = new ScanConfiguration();
        for (String archiveType : fileScanner.getSupportedArchiveTypes(scanConfiguration)) {
            filePatterns.add("*." + archiveType);
        }

        filePatterns.add("*.dll");
        filePatterns.add("*.gem");
        filePatterns.add("*.js");
        filePatterns.add("*.rpm");

        // Gradle
        filePatterns.add("build.gradle");
        filePatterns.add("gradle.properties");

        // Go modules
        filePatterns.add("go.mod");

        return Collections.unmodifiableSet(filePatterns);
    }

    // Contents of the helper script set as GIT_ASKPASS; it echoes the credentials from the environment
    // so that git passes the correct authentication details.
    private static final List<String> WINDOWS_TOKEN_CREDENTIAL_CONTENTS =
        Arrays.asList("@echo \"%GIT_TOKEN%\"");
    /**
     * The Windows script compares the first eight characters of the prompt passed as %1 with
     * "Username" or "Password" and echoes the matching variable. The *nix script below does the
     * same with case prefixes.
     */
    private static final List<String> WINDOWS_USERNAME_TOKEN_CREDENTIAL_CONTENTS =
        Arrays.asList("@set arg=%~1",
                      "@if (%arg:~0,8%)==(Password) echo %GIT_TOKEN%",
                      "@if (%arg:~0,8%)==(Username) echo %GIT_USERNAME%");

    private static final List<String> NIX_TOKEN_CREDENTIAL_CONTENTS =
        Arrays.asList("#!/bin/sh",
                      "echo \"$GIT_TOKEN\"");
    private static final List<String> NIX_USERNAME_TOKEN_CREDENTIAL_CONTENTS =
        Arrays.asList("#!/bin/sh",
                      "case \"$1\" in",
                      "Username*) echo \"$GIT_USERNAME\" ;;",
                      "Password*) echo \"$GIT_TOKEN\" ;;",
                      "esac");

    private final int timeout;
    private final String repositoryUrl;
    private final char[] token;
    private final String username;
    private final String gitExecutable;
    private final MessageLogger nativeGitLogger = new NativeGitMessageLogger();
    private File tempDir;

    /**
     * Create a new native git instance for remote repository.
     *
     * @param timeout           Timeout for executed commands (in seconds).
     * @param repositoryUrl     Remote git repository. (E.g. example.com/repo or test@github.com:owner/repo.git)
     * @param token             Authentication token used to access repository.
     * @param username          Authentication username used to access repository.
     * @param gitExecutable     Path to git executable, if null use the git that's on the PATH. Must be named git or git.exe.
     */
    public NativeGitApi(final int timeout,
                        final String repositoryUrl,
                        final String token,
                        final String username,
                        final String gitExecutable)
    {
        this.timeout = timeout;
        this.repositoryUrl = Validate.notEmpty(repositoryUrl, "Repository url is required");
        // The token must be non-empty, while the username may be null, which selects the
        // token-only helper scripts.
        this.token = Validate.notEmpty(token, "Token is required").toCharArray();
        this.username = username;
        // A null gitExecutable runs plain "git" from PATH; any other value must pass
        // validateGitExecutable.
        this.gitExecutable = gitExecutable != null ? validateGitExecutable(gitExecutable) : GIT_IN_PATH;
        log.debug("Created NativeGitApi for repository '{}' using git executable '{}'.", repositoryUrl, this.gitExecutable);
    }

    public NativeGitApi(final String repositoryUrl,
                        final String token,
                        final String username,
                        final String gitExecutable) {
        this(DEFAULT_TIMEOUT_IN_SECONDS, repositoryUrl, token, username, gitExecutable);
    }

    public NativeGitApi(final String repositoryUrl,
                        final String token,
                        final String username)
    {
        this(repositoryUrl, token, username, null);
    }

    /**
     * Clone or update git remote repository into the directory.
     * The target directory has to be empty or contain already cloned repository.
     * Only the required files for scanning and remediation are checked out and the rest of files are ignored.
     *
     * @return HEAD commit hash.
     */
    @Override
    public String cloneOrPullRepository(final File target, String branch) throws GitException {
        validateTarget(target);
        Validate.notEmpty(branch, "Branch is required");

        // The presence of a .git directory alone decides between update and clone.
        if (repositoryExists(target)) {
            return cleanResetAndPull(target, branch);
        }
        else {
            return cloneRepo(target, branch);
        }
    }

    /**
     * Clone or update git remote repository into the directory.
     * The target directory has to be empty or contain already cloned repository.
     * Only the required files for scanning and remediation are checked out and the rest of files are ignored.
     *
     * @return HEAD commit hash.
     */
    @Override
    public String cloneOrPullRepository(final File target, final String branch, final String commitHash) throws GitException {
        validateTarget(target);
        Validate.notEmpty(branch, "Branch is required");
        enforceCommitHash(commitHash, "Invalid commit hash provided");

        if (repositoryExists(target)) {
            return cleanResetAndPull(target, branch, commitHash);
        }
        else {
            return cloneRepo(target, branch, commitHash);
        }
    }

    /**
     * Create new branch from current HEAD and checkout to this branch.
     * Throws if the branch already exists locally; it does not merge this new branch with an existing branch.
     *
     * @param target Path to local copy of git repository.
     * @param branch Branch name to create and checkout.
     * @return HEAD commit hash on created branch.
     */
    @Override
    public String branch(final File target, final String branch) throws GitException {
        // Only local branches are checked; the new branch starts at the current HEAD.
        checkRepositoryAndRemoteUrl(target);

        if (branchExists(target, branch)) {
            throw new GitException("Branch already exists: " + branch);
        }

        return gitCreateBranch(target, branch);
    }

    /**
     * Create new commit from current workspace.
     * If nothing has been changed, exception is thrown to stop the user before creating empty commit.
     *
     * @param target Path to local copy of git repository.
     * @param username      Username to use for commit.
     * @param email         Email for user.
     *
     * @param message  Commit message.
     * @return HEAD commit hash on created branch.
     */
    @Override
    public String commit(final File target, String username, String email, final String message) throws GitException {
        // Email may be blank, but username and message may not.
        if (StringUtils.isAnyBlank(username, message)) {
            throw new IllegalArgumentException("Parameters username and message are required.");
        }

        checkRepositoryAndRemoteUrl(target);

        // A clean working tree fails before any config is written or a commit is attempted.
        if (isCleanRepository(target)) {
            throw new GitException("Nothing to commit, working tree clean.");
        }

        return gitCommit(target, username, email, message);
    }

    /**
     * Push local commits back to the remote repository.
     *
     * @param target Path to local copy of git repository.
     * @return HEAD commit hash on pushed branch.
     */
    @Override
    public String push(final File target) throws GitException {
        checkRepositoryAndRemoteUrl(target);

        return gitPush(target);
    }

    /**
     * Get list of HEAD commit hash for each branch.
     *
     * @param repositoryUrl Remote git repository.
     * @return Map of branch name and commit hash.
     */
    @Override
    public Map<String, String> getHeadCommitsForAllBranches(final String repositoryUrl) throws GitException {
        Map<String, String> result = new HashMap<>();

        String output = gitLsRemote(repositoryUrl);

        // A blank ls-remote output yields an empty map.
        if (StringUtils.isNotBlank(output)) {
            processLsRemoteOutput(output, result);
        }

        return result;
    }

    /**
     * Get the common ancestor for the provided branches.
     *
     * @param target      Path to local copy of git repository.
     * @param branchOne   the first branch
     * @param branchTwo   the second branch
     *
     * @return the common ancestor commit hash, or null if there is none.
     */
    @Override
    public String getCommonAncestorCommit(final File target, final String branchOne, final String branchTwo) throws GitException {
        if (StringUtils.isAnyBlank(branchOne, branchTwo)) {
            throw new IllegalArgumentException("Parameters branchOne and branchTwo are required.");
        }

        checkRepositoryAndRemoteUrl(target);

        // Full-history fetches are needed because a merge base usually lies behind both branch
        // tips.
        gitFetch(target, branchOne, false);
        gitFetch(target, branchTwo, false);

        String mergeBase = gitMergeBase(target, branchOne, branchTwo);

        // Blank merge-base output is reported as null.
        return StringUtils.isBlank(mergeBase) ? null : mergeBase;
    }

    /**
     * Get the 'common ancestor' commit in this local repo
     *
     * @param target    Path to a local copy of git repository.
     * @param branchOne the first branch for comparison. This is the 'old' branch.
     * @param branchTwo the second branch for comparison. This is the 'new' branch.
     *
     * @return the 'merge base' of the two branches which is defined as a common ancestor between them.
     */
    private String gitMergeBase(final File target, final String branchOne, final String branchTwo) throws GitException {
        // Compares the remote-tracking refs, so both branches must have been fetched first, as
        // getCommonAncestorCommit does.
        ProcessResult processResult = runCommand(target, NativeGitCommands.MERGE_BASE.with("origin/" + branchOne,
                "origin/" + branchTwo));
        return processResult.outputUTF8().trim();
    }

    /**
     *
     * @param repositoryUrl The remote repository location
     *
     * @return git's standard output from issuing a `git ls-remote` command.
     */
    private String gitLsRemote(final String repositoryUrl) throws GitException {

        File target = getTemporaryTarget();

        ProcessResult processResult = runCommand(target, NativeGitCommands.LS_REMOTE.with(repositoryUrl));

        return processResult.outputUTF8().trim();
    }

    private File getTemporaryTarget() {
        // ls-remote needs no local repository, so it runs in tempDir or the JVM temporary
        // directory.
        return tempDir != null ? tempDir : new File(System.getProperty("java.io.tmpdir"));
    }

    private void processLsRemoteOutput(String output, Map<String, String> result) {

        // Possible warning line:
        // warning: redirecting to https://example.org/repo.git/

        String[] lines = output.split("\\r?\\n");

        for (String line : lines) {

            // Redirect warnings from git are skipped so they are not parsed as refs.
            if (line.startsWith("warning: redirecting")) continue;

            String[] parts = line.split("\\s+");
            if (parts.length == 2) {
                // Only two-field "<hash> <ref>" lines are kept. The 11 characters removed are
                // "refs/heads/", so "abc123 refs/heads/main" maps main to abc123.
                result.put(parts[1].substring(11), parts[0]);
            }
        }
    }

    /**
     * Check if the local repository target is valid repository
     * and init remote url configuration
     * @param target Path to local copy of git repository
     * @throws GitException
     */
    private void checkRepositoryAndRemoteUrl(final File target) throws GitException {
        validateTarget(target);

        if (!repositoryExists(target)) {
            throw new GitException("No repository present in target directory: " + target.getAbsolutePath());
        }

        checkAndUpdateRemoteUrl (target);
    }

    /**
     * @return true if the target is a git repository
     */
    private boolean repositoryExists(final File target) {
        final File nestedGitDir = new File(target, ".git");
        if (nestedGitDir.exists() && nestedGitDir.isDirectory()) return true;

        return false;
    }

    /**
     * Check if branch already exists in local target repository
     * @param target
     * @param branch
     * @return true if branch already exists
     * @throws GitException
     */
    private boolean branchExists(final File target, final String branch) throws GitException {
        final ProcessResult commandResult = runCommand(target,
            NativeGitCommands.HEAD_EXISTS.with("refs/heads/" + branch),
            Arrays.asList(EXIT_CODE_SUCCESS, EXIT_CODE_FAILURE_128)
        );

        // Exit code 128 is accepted by the call above, so a missing ref yields false rather than
        // an exception.
        if (commandResult.getExitValue() == EXIT_CODE_SUCCESS) return true;

        return false;
    }

    /**
     * @return true if the repository does not have any changes compared to HEAD.
     */
    private boolean isCleanRepository(final File target) throws GitException {
        final ProcessResult commandResult = runCommand(target, NativeGitCommands.GIT_STATUS.getCommands());

        // If the request had no output, then the repository is clean
        return "".equals(commandResult.outputString());
    }

    /**
     * Cleans and resets current local copy of git repository to remote branch head.
     *
     * @return HEAD commit hash on checked out branch.
     */
    private String cleanResetAndPull(final File target, final String branch) throws GitException {
        return cleanResetAndPull(target, branch, null);
    }

    /**
     * Cleans and resets current local copy of git repository to remote branch head, or to the given commit.
     *
     * @return HEAD commit hash on checked out branch.
     */
    private String cleanResetAndPull(final File target, final String branch, final String commitHash) throws GitException {

        // The origin is switched between its http(s) and ssh form first, because
        // validateRepository then requires an exact match with repositoryUrl.
        checkAndUpdateRemoteUrl(target);

        validateRepository(target);
        // The patterns are rewritten on every update, so changes to SPARSE_CHECKOUT_FILE_PATTERNS
        // also reach existing clones.
        enableSparseCheckout(target);

        gitClean(target);

        // Must precede the fetch so the fetched branch updates refs/remotes/origin/<branch>, which
        // the reset uses.
        ensureAllBranchesAreFetched(target);

        // The fetch is shallow only when no commit is pinned; a pinned commit may need history
        // beyond the branch tip.
        gitFetch(target, branch, commitHash == null);

        gitCheckout(target, commitHash == null ? branch : commitHash);

        // The reset targets origin/<branch> or the pinned commit and discards local commits and
        // uncommitted changes.
        gitReset(target, branch, commitHash);

        return commitHash == null ? getHeadRef(target) : commitHash;
    }

    /**
     * Clones remote branch head to empty target directory.
     *
     * @return HEAD commit hash on checked out branch.
     */
    private String cloneRepo(File target, String branch) throws GitException {
        return cloneRepo(target, branch, null);
    }

    /**
     * Clones remote branch head to empty target directory.
     *
     * @return HEAD commit hash on checked out branch.
     */
    private String cloneRepo(File target, String branch, String commitHash) throws GitException {
        try {
            // A directory whose emptiness cannot be read fails here as GitException, while a
            // non-empty one fails with IllegalStateException.
            if (!isDirEmpty(target.toPath())) {
                throw new IllegalStateException("Target directory for new clone is not empty: "
                    + target.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new GitException("Failed to check if target path '" + target.getAbsolutePath() + "' is empty", e);
        }

        // Clone without checkout, write the sparse patterns, then check out, so only matching
        // files are ever written to the working tree. A shallow clone is used only when following
        // the branch head, since a pinned commit may lie outside shallow history.
        cloneNoCheckout(target, branch, commitHash == null);
        enableSparseCheckout(target);
        gitCheckout(target, commitHash == null ? branch : commitHash);
        return commitHash == null ? getHeadRef(target) : commitHash;
    }

    /**
     * Checks if remote origin has the same url as configured.
     *
     * @throws GitException Throws exception when remote origin has different url.
     */
    private void validateRepository(final File target) throws GitException {
        final ProcessResult commandResult = runCommand(target, NativeGitCommands.GET_ORIGIN.getCommands());
        String remoteUrl = StringUtils.trim(commandResult.outputUTF8());

        Validate.isTrue(remoteUrl.equals(repositoryUrl),
            "This repository is configured for a different remote url: %s than the one specified: %s", remoteUrl,
            repositoryUrl);
    }

    /**
     * Adjusts git config when using remote and not all branches are being tracked locally.
     * We are running in single-branch mode and we need to override the config setting.
     * This will be used with normal git fetch commands without being explicit about remote branches.
     */
    private void ensureAllBranchesAreFetched(final File target)
        throws GitException
    {
        runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("remote.origin.fetch", "+refs/heads/*:refs/remotes/origin/*"));
    }

    private void gitClean(File target) throws GitException {
        runCommand(target, NativeGitCommands.CLEAN.getCommands());
    }

    private void gitCheckout(File target, String branchOrCommitHash) throws GitException {
        runCommand(target, NativeGitCommands.CHECKOUT.with(branchOrCommitHash));
    }

    private void gitFetch(final File target, final String branch, final boolean shallow) throws GitException {
        if ( shallow ) {
            runCommand(target, NativeGitCommands.SHALLOW_FETCH.with(branch));
        } else {
            runCommand(target, NativeGitCommands.DEEP_FETCH.with(branch));
        }
    }

    /**
     * Resets local copy to remote pulled branch, or to the given commit
     */
    private void gitReset(final File target, final String branch, final  String commitHash) throws GitException {
        if (commitHash == null ) {
            runCommand(target,  NativeGitCommands.HARD_RESET.with("origin/" + branch));
        } else {
            runCommand(target,  NativeGitCommands.HARD_RESET.with(commitHash));
        }
    }

    private String gitCreateBranch(final File target,  final String branch) throws GitException {
        runCommand(target,  NativeGitCommands.CREATE_BRANCH_AND_CHECKOUT.with(branch));

        return getHeadRef(target);
    }

    private String getHeadRef(final File target) throws GitException {
        return runCommand(target, NativeGitCommands.HEAD_REF.getCommands()).outputUTF8().trim();
    }

    private void cloneNoCheckout(final File target, final String branch, final boolean shallow) throws GitException {
        if (shallow) {
            runCommand(target, NativeGitCommands.SHALLOW_CLONE.with(branch, repositoryUrl, "."));
        } else {
            runCommand(target, NativeGitCommands.DEEP_CLONE.with(branch, repositoryUrl, "."));
        }
    }

    private String gitCommit(final File target, String username, String email, final String message) throws GitException {
        configUserEmail(target, email);

        // user.name, user.email and commit.gpgsign are written to the local repository config and
        // stay there after the commit.
        runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("user.name", username)); //keep user.name config inside the commit

        runCommand(target, NativeGitCommands.CONFIG_LOCAL.with("commit.gpgsign", "false")); //disable commit signing locally

        runCommand(target, NativeGitCommands.COMMIT.with("-m", message));

        return getHeadRef(target);
    }

    ProcessResult configUserEmail(File targetDir, String email) throws GitException{
        // Only an exact empty string is replaced; null or whitespace emails are passed on
        // unchanged.
        if(Objects.equals(EMPTY_STRING, email)) {
            email = getOSSpecificDefaultEmail(NativeGitUtils.IS_OS_WINDOWS);
        }
        return runCommand(targetDir, NativeGitCommands.CONFIG_LOCAL.with("user.email", email));
    }

    String getOSSpecificDefaultEmail(boolean isWindows) {
        // Yields an empty <> address, escaped with ^ for Windows and wrapped in double quotes
        // elsewhere.
        return isWindows ? "^<^>" : "\"<>\"";
    }

    private String gitPush(final File target) throws GitException {
        runCommand(target, NativeGitCommands.PUSH.getCommands());

        return getHeadRef(target);
    }

    private void enableSparseCheckout(File target) throws GitException {
        runCommand(target, NativeGitCommands.SPARSE_CHECKOUT.getCommands());

        File dotGit = new File(target, ".git");
        File info = new File(dotGit, "info");
        File sparse = new File(info, "sparse-checkout");

        try {
            if (!info.exists()) {
                boolean mkdirs = info.mkdirs();
                log.info("Created .git/info directory as it did not exist. Result: {}", mkdirs);
            }
            Files.write(sparse.toPath(), SPARSE_CHECKOUT_FILE_PATTERNS, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GitException("Unable to write sparse checkout file", e);
        }
    }

    private ProcessResult runCommand(final File target, final List<String> command) throws GitException {
        return runCommand(target, command, Collections.singletonList(EXIT_CODE_SUCCESS));
    }

    private ProcessResult runCommand(final File target, final List<String> command, final List<Integer> exitValues) throws GitException
    {
        // A fresh helper file is written for every command and deleted in the finally block, so it
        // exists only while that command runs.
        File credentialFile = writeCredentialFile();

        Map<String, String> environment = new HashMap<>();
        // The token is passed only through the environment and the helper script; it is not added
        // to the command line that gets logged.
        environment.put("GIT_TOKEN", new String(token));
        environment.put("GIT_USERNAME", username);
        environment.put("GIT_TERMINAL_PROMPT", "0"); // avoids git trying to pass auth from terminal

        // The helper script answers the credential prompts of git and ssh
        environment.put("GIT_ASKPASS", credentialFile.getAbsolutePath());
        environment.put("SSH_ASKPASS", credentialFile.getAbsolutePath());

        // Run ssh in batch mode so it never prompts interactively
        environment.put("GIT_SSH_COMMAND", getGitSshCommand());

        List<String> commandWithExecutable = NativeGitUtils.createCommandList(NativeGitUtils.IS_OS_WINDOWS, gitExecutable, command);
        String commandMsg = String.join(" ", commandWithExecutable);
        String execId = UUID.randomUUID().toString();

        log.trace("COMMAND ({}): {}", execId, commandMsg);

        try {
            // Exit codes outside exitValues raise InvalidExitValueException; the default list
            // allows only 0.
            ProcessResult processResult = new ProcessExecutor()
                .command(commandWithExecutable)
                .directory(target)
                .environment(environment)
                .timeout(timeout, TimeUnit.SECONDS)
                .setMessageLogger(nativeGitLogger)
                .exitValues(exitValues.stream().mapToInt(i -> i).toArray())
                .readOutput(true)
                .execute();

            if (log.isTraceEnabled()) {
                String output = processResult.outputUTF8().trim();
                log.trace("OUTPUT ({}): {}", execId, output.isEmpty() ? "<no output>" : redactToken(output));
            }

            return processResult;
        }
        catch (InvalidExitValueException e) {
            log.debug("OUTPUT ERROR ({}): {}", execId, redactToken(e.getResult().outputUTF8().trim()));
            throw cleanGitException(String.format("Invalid exit code executing command '%s' in path '%s'.", commandMsg, target.getAbsolutePath()), e);
        }
        catch (Exception e) {
            // Any other failure starting or waiting on the process, including the timeout, is
            // rewrapped here with the token redacted.
            throw cleanGitException(String.format("Failed to run command '%s' in path '%s'.", commandMsg, target.getAbsolutePath()), e);
        }
        finally {
            credentialFile.delete();
        }
    }

    private String getGitSshCommand() {
        return NativeGitUtils.IS_OS_WINDOWS
           ? "ssh -o BatchMode=yes"
           : "ssh -oBatchMode=yes";
    }

    private GitException cleanGitException(final String message, final Exception e) {
        String newMessage = redactToken(e.getMessage());

        try {
            // Overwrite the exception message via reflection so the token is redacted from it.
            Field f = Throwable.class.getDeclaredField("detailMessage");
            f.setAccessible(true);
            f.set(e, newMessage);
        }
        catch (NoSuchFieldException | IllegalAccessException | InaccessibleObjectException e1) {

            // The message could not be cleaned; wrap it so the security credentials are not exposed
            String error = "An exception occurred but the git token was unable to be redacted so the exception has been suppressed\n" +
                            "The original exception type was: " + e.getClass().getName() + "\n" +
                            "The original exception message (with token redacted) was: " + newMessage + "\n" +
                            "The original exception stacktrace was: ";

            // The replacement keeps the original stack trace but has no cause, so the unredacted
            // exception cannot be reached from the returned GitException.
            RuntimeException rte = new RuntimeException(error);
            rte.setStackTrace(e.getStackTrace());
            return new GitException(message, rte);
        }


        return new GitException(message, e);
    }

    private File writeCredentialFile() throws GitException {
        try {
            // A null tempDir makes createTempFile use the JVM default temporary directory.
            File tempFile = File.createTempFile("nexus-iq-git-helper", NativeGitUtils.IS_OS_WINDOWS ? ".bat" : ".sh", tempDir);

            // We provide a file and set GIT_ASKPASS to this file so that git passes the correct authentication
            // details.
            List<String> askpassContents;

            // A null or empty username selects the token-only script, which answers every prompt
            // with the token.
            if ( StringUtils.isEmpty(username) ) {
                askpassContents = NativeGitUtils.IS_OS_WINDOWS ? WINDOWS_TOKEN_CREDENTIAL_CONTENTS : NIX_TOKEN_CREDENTIAL_CONTENTS;
            }
            else {
                askpassContents = NativeGitUtils.IS_OS_WINDOWS ? WINDOWS_USERNAME_TOKEN_CREDENTIAL_CONTENTS : NIX_USERNAME_TOKEN_CREDENTIAL_CONTENTS;
            }

            Files.write(tempFile.toPath(),
                askpassContents,
                StandardCharsets.UTF_8);

            // git can only run the helper on *nix if it is executable.
            tempFile.setExecutable(true);

            log.trace("Created credentials file: {}", tempFile.getAbsolutePath());

            return tempFile;
        } catch (IOException e) {
            throw new GitException("Unable to write Git Credential helper file", e);
        }
    }

    private String validateGitExecutable(final String gitExecutable) {
        File git = new File(Objects.requireNonNull(gitExecutable));
        // Both the file name and existence are checked: an existing "/usr/bin/git" passes, while
        // "/usr/bin/git2" does not.
        boolean valid = SUPPORTED_GIT_NAMES.contains(git.getName()) && git.exists();

        if (!valid) {
            throw new IllegalArgumentException("gitExecutable must exist and be named 'git' or 'git.exe'. This value is not valid: " + gitExecutable);
        }
        return gitExecutable;
    }

    /**
     * When logging commands we need to redact the git token contained in them
     */
    private static String redactToken(final String message) {
        if (message == null) return null;
        // Matches map-style text such as the environment's toString: "{GIT_TOKEN=abc123,
        // GIT_USERNAME=u}" becomes "{GIT_TOKEN=<redacted>, GIT_USERNAME=u}".
        return message.replaceAll("(GIT_TOKEN=).*?([,}])", "$1<redacted>$2");
    }

    public void setTempDirectory(final File tempDir) {
        // Null restores the JVM temporary directory as the default. An existing file is rejected
        // and a missing directory is created.
        if (tempDir != null) {
            if (tempDir.isFile()) {
                throw new RuntimeException(tempDir.getAbsolutePath() + " must be a directory.");
            }

            if (!tempDir.exists()) {
                try {
                    Files.createDirectories(tempDir.toPath());
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        this.tempDir = tempDir;
    }

    /**
     * Switches the origin url between its http(s) and ssh form when the configured url points to the same
     * repository in the other form.
     * The origin is left unchanged when the repository name in the remote url differs from the configured one,
     * so a different repository is never picked up.
     * @param target
     */
    private void checkAndUpdateRemoteUrl (final File target) throws GitException {

        final ProcessResult commandResult = runCommand(target, NativeGitCommands.GET_ORIGIN.getCommands());
        String remoteUrl = StringUtils.trim(commandResult.outputUTF8());

        // An origin naming a different repository, or an empty origin whose name is null, is left
        // untouched.
        if (!isRepoNameEqualsToConfiguredRepoName(remoteUrl)) return;

        if ((isHttpCloneUrl(remoteUrl) && isSshCloneUrl(repositoryUrl))
            || (isSshCloneUrl(remoteUrl) && isHttpCloneUrl(repositoryUrl))) {

            runCommand(target, NativeGitCommands.SET_ORIGIN.with(repositoryUrl));
        }
    }

    private boolean isRepoNameEqualsToConfiguredRepoName (final String remoteUrl) {

        String remoteRepoName = getRepoNameFromUrl(remoteUrl);
        String configuredRepoName = getRepoNameFromUrl(repositoryUrl);

        return configuredRepoName.equals(remoteRepoName);
    }

    private String getRepoNameFromUrl (final String url) {

        if (StringUtils.isEmpty(url)) return null;

        String[] urlParts = url.split(URL_SEPARATOR);
        return urlParts[urlParts.length -1].replace(GIT_SUFFIX, "");
    }

    private boolean isHttpCloneUrl (final String cloneUrl) {

        if (!(cloneUrl.startsWith(HTTPS_PREFIX) || cloneUrl.startsWith(HTTP_PREFIX))) return false;
        return true;
    }

    private boolean isSshCloneUrl (final String cloneUrl) {

        if (!(cloneUrl.matches(SSH_REGEX) || cloneUrl.startsWith(SSH_PREFIX))) return false;
        return true;
    }

    static class NativeGitMessageLogger implements MessageLogger {
        MessageLogger logger = MessageLoggers.DEBUG;

        @Override
        public void message(final Logger log, final String format, final Object... arguments) {
            // Only the format string is redacted before it reaches the DEBUG logger.
            logger.message(log, redactToken(format), arguments);
        }
    }
}
