/*
 * Routes each scanned file to a format-specific processor chosen by its exact file name, then
 * stores the resulting text and content type on the ScanItem. setScanItemContent looks the name up
 * in the SupportedManifest table. Names outside the table fall through to pattern checks for SBOM
 * names, .tfplan files, paths starting with "container:" or "iac:", and .csproj files. Every
 * result passes through setItemContent, which leaves the item untouched when the text is null or
 * blank. The npm, pnpm and yarn branches may also yield a ModuleScanRequest, which scanModules
 * hands to a new FileScanner built from this object's digester and anonymizer.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.ScanItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.codec.digest.DigestUtils;
import zz.org.apache.commons.lang3.tuple.Pair;

public class ManifestContentProcessor
{

  private static final String NODE_MODULES_FILENAME = "node_modules";

  private static final String BOWER_COMPONENTS_FILENAME = "bower_components";

  /**
   * A path beginning with this prefix names a directory to walk as infrastructure-as-code input;
   * getIacFileFromPath strips it, so "iac:/repo/infra" becomes "/repo/infra".
   */
  public static final String IAC_PATH_PREFIX = "iac:";

  private final Logger log;

  private final Config config;

  public final Anonymizer anonymizer;

  public final Digester digester;

  /**
   * Each constant pairs an exact, case-sensitive file name with the content type recorded for it,
   * and several names share a type: four lock-file names map to NPM_FILE_SBOM, three Conan names
   * to CONAN_FILE and three Go names to GO_MODULE.
   */
  public enum SupportedManifest
  {
    ALPINE_MANIFEST("alpine.txt", ItemContentType.ALPINE_FILE), BOM_XML_MANIFEST("bom.xml", ItemContentType.SBOM),
    BOWER_MANIFEST("bower.json", ItemContentType.BOWER_FILE), CARGO_MANIFEST("Cargo.lock", ItemContentType.CARGO),
    CLAIRE_SCANNER_OUTPUT_MANIFEST("clair-scanner-output.json", ItemContentType.CLAIR_SCANNER),
    COCOA_PODS_MANIFEST("Podfile.lock", ItemContentType.COCOA_PODS),
    CONAN_FILE_TXT_MANIFEST("conanfile.txt", ItemContentType.CONAN_FILE),
    CONAN_INFO_TXT_MANIFEST("conaninfo.txt", ItemContentType.CONAN_FILE),
    CONAN_PY_MANIFEST("conanfile.py", ItemContentType.CONAN_FILE),
    CONDA_MANIFEST("conda.txt", ItemContentType.CONDA_FILE),
    CRAN_PACKAGES_MANIFEST("cran-installed.packages", ItemContentType.CRAN_PACKAGES_FILE),
    DEBIAN_MANIFEST("debian-packages.txt", ItemContentType.DEBIAN_FILE),
    DRUPAL_MANIFEST("drupal-components.csv", ItemContentType.DRUPAL_FILE), GO_LIST_MANIFEST("go.list", ItemContentType.GO_MODULE),
    GO_LOCK_MANIFEST("Gopkg.lock", ItemContentType.GO_MODULE), GO_MODULE_MANIFEST("go.sum", ItemContentType.GO_MODULE),
    JAVASCRIPT_PACKAGE_JSON_MANIFEST("package.json", ItemContentType.JAVASCRIPT_PACKAGE_JSON),
    NPM_PACKAGE_LOCK_MANIFEST("package-lock.json", ItemContentType.NPM_FILE_SBOM),
    NPM_SHRINKWRAP_MANIFEST("npm-shrinkwrap.json", ItemContentType.NPM_FILE_SBOM),
    MAVEN_POM_MANIFEST("pom.xml", ItemContentType.MAVEN_POM_FILE),
    GRADLE_BUILD_MANIFEST("build.gradle", ItemContentType.GRADLE_BUILD_FILE),
    PHP_COMPOSER_MANIFEST("composer.lock", ItemContentType.PHP_COMPOSER),
    PNPM_LOCK_MANIFEST("pnpm-lock.yaml", ItemContentType.NPM_FILE_SBOM),
    PYTHON_REQUIREMENTS_MANIFEST("requirements.txt", ItemContentType.PYTHON_REQUIREMENTS),
    POETRY_LOCK_MANIFEST("poetry.lock", ItemContentType.POETRY_LOCK),
    RUBY_GEMS_MANIFEST("Gemfile.lock", ItemContentType.RUBY_GEMS), YARN_LOCK_MANIFEST("yarn.lock", ItemContentType.NPM_FILE_SBOM),
    NUGET_PACKAGES_CONFIG_MANIFEST("packages.config", ItemContentType.NUGET_PACKAGES_CONFIG_FILE),
    YUM_PACKAGES_MANIFEST("yum-packages.txt", ItemContentType.YUM_PACKAGE_FILE),
    SWIFT_PACKAGE_MANIFEST("Package.resolved", ItemContentType.SWIFT_PACKAGE_FILE);

    /**
     * Filled once by the static block below; the file names are all distinct, so each key maps to
     * exactly one constant.
     */
    private static final Map<String, SupportedManifest> FILENAME_MAP = new HashMap<>();

    private static final List<String> filenameList;

    static {
      // An enum's static initializer runs after all constants are constructed, so values() is
      // complete here and each filename field is already set.
      List<String> tempFilenameList = new ArrayList<>();
      for (SupportedManifest e : SupportedManifest.values()) {
        FILENAME_MAP.put(e.filename, e);
        tempFilenameList.add(e.filename);
      }
      // Declaration order is kept and the list is wrapped unmodifiable, so callers of getListing
      // share one instance without being able to alter it.
      filenameList = Collections.unmodifiableList(tempFilenameList);
    }

    private final String filename;

    private final ItemContentType itemContentType;

    SupportedManifest(final String filename, final ItemContentType itemContentType) {
      this.filename = filename;
      this.itemContentType = itemContentType;
    }

    /**
     * Returns null for any name not in the table, which setScanItemContent takes as the signal to
     * try the pattern-based checks instead.
     */
    public static SupportedManifest fromFilename(final String fileName) {
      return FILENAME_MAP.get(fileName);
    }

    public static List<String> getListing() {
      return filenameList;
    }
  }

  public ManifestContentProcessor(
      final Config config, final Anonymizer anonymizer, final Digester digester, final Logger log) {
    this.config = config;
    this.anonymizer = anonymizer;
    this.digester = digester;
    this.log = log;
  }

  /**
   * Fills the given item in place and never returns content, so callers read the outcome from the
   * item, the session's scan flags and the visitor's stats.
   */
  protected void setScanItemContent(
      final ScanItem item, final TFile file, final FileVisitor fileVisitor) {
    ManifestProcessResult manifestProcessResult;
    // Only the last path element is compared, so "pom.xml" in any directory selects the Maven
    // branch, while "POM.xml" matches nothing in the table.
    SupportedManifest supportedManifest = SupportedManifest.fromFilename(file.getName());
    if (null == supportedManifest) {
      // These checks form an else-if chain, so only the first matching one runs; a name such as
      // "BOM.json" reaches the SBOM check because the table lookup is case-sensitive.
      if (isSbomFile(file)) {
        String content = new FileScannerResultProcessor(fileVisitor.log).process(file);
        setItemContent(item, content, ItemContentType.SBOM);
        fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
      } else if (isTerraformPlanFile(file) && !isIacFile(file)) {
        Set<String> licensedFeatures = fileVisitor.getScanSession().getLicensedFeatures();
        // When the licensed feature is missing or the feature set is null, the branch does nothing
        // and the item keeps no content.
        if (licensedFeatures != null
            && licensedFeatures.contains("infrastructure-as-code-pack")) {
          String content = new FileScannerResultProcessor(fileVisitor.log).process(file);
          setItemContent(item, content, ItemContentType.TERRAFORM_PLAN_JSON);
          // The SHA-1 is computed over the processed text, not over the file's bytes.
          item.setSha1(DigestUtils.sha1Hex(content));
          fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
        }
      } else if (isNeuVectorContainerFile(file)) {
        log.debug("Container file {} is being processed.", file.getPath());
        // The visitor produces the container content; a null result leaves the item empty and sets
        // no third-party flag.
        String content = fileVisitor.processContainerFile(file);
        if (content != null) {
          log.debug("Content received for processed container file: {}.", file.getPath());
          setItemContent(item, content, ItemContentType.CONTAINER_URI);
          item.setSha1(DigestUtils.sha1Hex(content));
          fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
        } else {
          log.debug("Container file processing returned no content.");
        }
      } else if (isIacFile(file)) {
        // An IOException from walking the directory is logged, counted in the visitor's error
        // stats, and the passed item is left without content.
        try {
          Set<String> licensedFeatures = fileVisitor.getScanSession().getLicensedFeatures();
          if (licensedFeatures != null
              && licensedFeatures.contains("infrastructure-as-code-pack")) {
            // Walks the prefix-stripped directory recursively and keeps each non-directory,
            // non-hidden path; every file becomes its own new ScanItem added to the visitor, while
            // the item passed in stays empty.
            List<TFile> iacFiles =
                Files.walk(Paths.get(getIacFileFromPath(file).getPath()))
                    .filter(path -> !path.toFile().isDirectory())
                    .filter(path -> !path.toFile().isHidden())
                    .map(path -> new TFile(path.toFile()))
                    .collect(Collectors.toList());

            for (TFile iacFile : iacFiles) {
              String content =
                  new FileScannerResultProcessor(fileVisitor.log).process(iacFile);
              fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
              ScanItem scanItem = new ScanItem();
              // Backslashes become forward slashes, so a Windows path such as "C:\infra\main.tf"
              // is stored as "C:/infra/main.tf".
              scanItem.setPath(iacFile.getPath().replace('\\', '/'));
              setItemContent(scanItem, content, ItemContentType.IAC_FILE);
              scanItem.setSha1(DigestUtils.sha1Hex(content));
              fileVisitor.addScanItem(scanItem);
              // The files counter grows once per added item, so one iac entry can raise it by the
              // number of files under its directory.
              fileVisitor.getStats().files.incrementAndGet();
            }
          }
        } catch (IOException e) {
          log.warn("Could not process iac file: {}. {}", file.getPath(), e.getMessage());
          fileVisitor.getStats().errorCount.incrementAndGet();
        }
      }
      // This check sits outside the else-if chain, so it runs whatever the earlier branches did;
      // if one of them already set content, a non-blank csproj result replaces it.
      if (isCsProjFile(file)) {
        String content = new NugetCsProjFileProcessor(fileVisitor).process(file);
        setItemContent(item, content, ItemContentType.NUGET_CSPROJ_FILE);
      }
      // Returning here keeps unmatched names away from the table-driven switch below, where
      // supportedManifest would be null.
      return;
    }

    // Content starts empty, so a branch that skips its work, such as Bower when disabled in
    // config, ends with blank text and setItemContent leaves the item unchanged.
    String content = "";
    ItemContentType itemContentType = supportedManifest.itemContentType;
    ModuleScanRequest moduleScanRequest = null;
    switch (supportedManifest) {
      case ALPINE_MANIFEST:
        content = new AlpineProcessor(fileVisitor).process(file);
        break;
      case BOM_XML_MANIFEST:
        content = new FileScannerResultProcessor(fileVisitor.log).process(file);
        fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
        break;
      case BOWER_MANIFEST:
        if (config.bowerScanningEnabled) {
          content = new BowerProcessor(fileVisitor).process(file);
        }
        break;
      case CARGO_MANIFEST:
        content = new CargoProcessor(fileVisitor).process(file);
        break;
      case CLAIRE_SCANNER_OUTPUT_MANIFEST:
        content = new ClairScannerResultProcessor(fileVisitor).process(file);
        fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
        break;
      case COCOA_PODS_MANIFEST:
        content = new CocoaPodsProcessor(fileVisitor).process(file);
        break;
      case CONAN_FILE_TXT_MANIFEST:
      case CONAN_INFO_TXT_MANIFEST:
        content = new ConanFileProcessor(fileVisitor, new ConanFileTxtReader()).process(file);
        break;
      case CONAN_PY_MANIFEST:
        content = new ConanFileProcessor(fileVisitor, new ConanFilePyReader()).process(file);
        break;
      case CONDA_MANIFEST:
        // The left value of the pair picks the content type: true records the text as an SBOM,
        // false keeps the Conda type from the table.
        Pair<Boolean, String> condaResult = new CondaProcessor(fileVisitor).process(file);
        itemContentType =
            (condaResult.getLeft())
                ? ItemContentType.SBOM
                : SupportedManifest.CONDA_MANIFEST.itemContentType;
        content = condaResult.getRight();
        break;
      case CRAN_PACKAGES_MANIFEST:
        content = new CranPackageProcessor(fileVisitor).process(file);
        break;
      case DEBIAN_MANIFEST:
        content = new DebianProcessor(fileVisitor).process(file);
        break;
      case DRUPAL_MANIFEST:
        content = new DrupalProcessor(fileVisitor).process(file);
        break;
      case GO_LIST_MANIFEST:
      case GO_MODULE_MANIFEST:
        content = new GoModuleProcessor(fileVisitor, new GoModuleFileReader()).process(file);
        break;
      case GO_LOCK_MANIFEST:
        content = new GoModuleProcessor(fileVisitor, new GoLockFileReader()).process(file);
        break;
      case JAVASCRIPT_PACKAGE_JSON_MANIFEST:
        content = new JavascriptPackageJsonProcessor().process(file);
        break;
      case NPM_PACKAGE_LOCK_MANIFEST:
      case NPM_SHRINKWRAP_MANIFEST:
        // A package-lock.json is skipped when an npm-shrinkwrap.json sits in the same directory,
        // and either file is skipped when any ancestor is named node_modules or bower_components,
        // e.g. "/app/node_modules/x/package-lock.json".
        if (notADuplicateManifest(file)
            && notInModulesDir(NODE_MODULES_FILENAME, file)
            && notInModulesDir(BOWER_COMPONENTS_FILENAME, file)) {
          manifestProcessResult =
              new NpmPackageLockProcessor(fileVisitor, new NpmManifestFileReader() {})
                  .process(file);
          content = manifestProcessResult.content;
          moduleScanRequest = manifestProcessResult.moduleScanRequest;
        }
        break;

      case PHP_COMPOSER_MANIFEST:
        content = new PhpComposerProcessor(fileVisitor).process(file);
        break;
      case PNPM_LOCK_MANIFEST:
        // Unlike the npm case, pnpm lock files get no duplicate-manifest check, only the
        // module-directory exclusion.
        if (notInModulesDir(NODE_MODULES_FILENAME, file)
            && notInModulesDir(BOWER_COMPONENTS_FILENAME, file)) {
          manifestProcessResult =
              new NpmPackageLockProcessor(fileVisitor, new PnpmLockFileReader()).process(file);
          content = manifestProcessResult.content;
          moduleScanRequest = manifestProcessResult.moduleScanRequest;
        }
        break;

      case MAVEN_POM_MANIFEST:
        content = new MavenPomProcessor(fileVisitor).process(file);
        break;
      case GRADLE_BUILD_MANIFEST:
        content = new GradleBuildProcessor(fileVisitor).process(file);
        break;
      case PYTHON_REQUIREMENTS_MANIFEST:
        content = new PythonRequirementsProcessor(fileVisitor).process(file);
        break;
      case RUBY_GEMS_MANIFEST:
        content = new RubyGemsProcessor(fileVisitor).process(file);
        break;
      case YARN_LOCK_MANIFEST:
        if (notInModulesDir(NODE_MODULES_FILENAME, file)
            && notInModulesDir(BOWER_COMPONENTS_FILENAME, file)) {
          manifestProcessResult =
              new NpmPackageLockProcessor(fileVisitor, YarnReaderFactory.getInstance(file))
                  .process(file);
          content = manifestProcessResult.content;
          moduleScanRequest = manifestProcessResult.moduleScanRequest;
        }
        break;
      case YUM_PACKAGES_MANIFEST:
        content = new YumPackageProcessor(fileVisitor).process(file);
        break;
      case NUGET_PACKAGES_CONFIG_MANIFEST:
        content = new NugetPackagesConfigProcessor(fileVisitor).process(file);
        break;
      case SWIFT_PACKAGE_MANIFEST:
        content = new SwiftPackageResolvedProcessor(fileVisitor).process(file);
        break;
      case POETRY_LOCK_MANIFEST:
        content = new PoetryLockProcessor(fileVisitor).process(file);
        break;
      // Every constant has its own case, so this is reached only if a constant is added without
      // one; content then stays empty and nothing is recorded.
      default:
    }
    setItemContent(item, content, itemContentType);
    // Runs after the item's content is set; a null request, as left by every non-JavaScript branch
    // and by skipped lock files, makes this a no-op.
    scanModules(moduleScanRequest);
  }

  /**
   * Compares the file's own name and then each ancestor's name for exact equality; for
   * "/a/node_modules/b/yarn.lock" it returns false on reaching "node_modules", and true once
   * getParentFile yields null.
   */
  private boolean notInModulesDir(String modulesDir, TFile file) {
    // Walks up through all parent directories.
    while (file != null) {
      if (modulesDir.equals(file.getName())) {
        return false;
      }
      file = file.getParentFile();
    }
    return true;
  }

  /**
   * Returns false only for a package-lock.json whose directory also holds an npm-shrinkwrap.json,
   * so a shrinkwrap file itself is never treated as a duplicate.
   */
  private boolean notADuplicateManifest(TFile file) {
    boolean isPackageLock =
        SupportedManifest.NPM_PACKAGE_LOCK_MANIFEST.filename.equals(file.getName());
    boolean npmShrinkwrapExists =
        Files.exists(
            Paths.get(file.getParent(), SupportedManifest.NPM_SHRINKWRAP_MANIFEST.filename));
    return !npmShrinkwrapExists || !isPackageLock;
  }

  /**
   * A fresh FileScanner is built for each request and shares this processor's digester and
   * anonymizer.
   */
  private void scanModules(ModuleScanRequest moduleScanRequest) {
    if (moduleScanRequest != null) {
      FileScanner fileScanner = new FileScanner(digester, anonymizer);
      fileScanner.scan(moduleScanRequest);
    }
  }

  private void setItemContent(
      final ScanItem item, final String content, final ItemContentType itemContentType) {
    // Trimming means whitespace-only text counts as no content; the item then keeps whatever type
    // and content it already had.
    if (content == null || content.trim().isEmpty()) {
      log.debug("No content for {} file.", itemContentType.name());
    } else {
      item.setContentType(itemContentType);
      item.setContent(content);
    }
  }

  /**
   * The suffix test is case-sensitive, so "App.CSPROJ" is not matched.
   */
  private boolean isCsProjFile(final TFile file) {
    return file.getName().endsWith(".csproj");
  }

  /**
   * Checks if a file matches the typical SBOM naming convention. Examples of valid SBOM file names
   * are:
   *
   * <ul>
   *   <li>bom.json
   *   <li>bom.xml
   *   <li>my-project-bom.json
   * </ul>
   *
   * @param file The file to be checked for being an SBOM.
   * @return true, if the file is an SBOM.
   */
  private boolean isSbomFile(final TFile file) {
    // The prefix, when present, needs at least two characters before its hyphen, so "ab-bom.json"
    // matches but "a-bom.json" does not; (?i) makes the whole match case-insensitive.
    return file.getName().matches("^(?i)(?:[a-zA-Z0-9][a-zA-Z0-9_.-]+-)?bom\\.(?:xml|json)$");
  }

  /**
   * Checks if a file matches the NeuVector expected manifest naming convention. Examples of valid
   * manifest file names are:
   *
   * <ul>
   *   <li>container:1203432
   *   <li>container:docker.io/acme/reg:1.0
   * </ul>
   *
   */
  private boolean isNeuVectorContainerFile(TFile file) {
    // The test is on the whole path, not just the name, so only paths that start with the literal
    // "container:" qualify.
    return file.getPath().startsWith("container:");
  }

  private boolean isTerraformPlanFile(TFile file) {
    return file.getName().endsWith(".tfplan");
  }

  private boolean isIacFile(TFile file) {
    return file.getPath().startsWith(IAC_PATH_PREFIX);
  }

  private TFile getIacFileFromPath(TFile file) {
    // Assumes the path carries the prefix; callers reach this only after isIacFile has returned
    // true.
    return new TFile(file.getPath().substring(IAC_PATH_PREFIX.length()));
  }
}
