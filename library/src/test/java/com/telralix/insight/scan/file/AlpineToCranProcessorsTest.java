/*
 * Drives each manifest format through ManifestScans.scan, which writes the file under the
 * temporary folder and visits it with the test's Config, then inspects the scan items that come
 * out. The tests check what each processor keeps and how it rewrites the content: plain lists stay
 * lines, several lock files and tables become SBOMs of purls, and JSON and conan files are
 * rewritten into a reduced shape. config is a field so a test can change a flag, such as
 * bowerScanningEnabled, before its next scan.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanItem;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Alpine, Bower, Cargo, clair-scanner, CocoaPods, conan, conda and CRAN files through {@link FileVisitor}; each
 * file names a component that the sensitive-name pattern {@code secret.*} refuses.
 */
class AlpineToCranProcessorsTest
{
  @TempDir
  Path dir;

  /**
   * JUnit makes a new test object for each method, so a flag set in one test never carries into
   * another.
   */
  private final Config config = new Config();

  /** Writes {@code content} to {@code name} (a path under the temporary folder), visits it and returns the scan. */
  private Scan scan(final String name, final String content) throws IOException {
    return ManifestScans.scan(config, ManifestScans.write(dir.resolve(name), content));
  }

  /**
   * Scans one file, requires exactly one item from it and returns that item.
   */
  private ScanItem item(final String name, final String content) throws IOException {
    List<ScanItem> items = scan(name, content).getScanItems();
    assertEquals(1, items.size());
    return items.get(0);
  }

  @Test
  void lineBasedListsKeepTheirLinesLessTheRefusedPackages() throws IOException {
    // The empty trailing lines vanish along with the refused package, leaving a single line.
    ScanItem alpine = item("alpine.txt", "musl-1.2.3-r4\nsecret-lib-1.0-r0\n\n");
    assertEquals(ItemContentType.ALPINE_FILE, alpine.getContentType());
    assertEquals("musl-1.2.3-r4", alpine.getContent());
    // A CRAN installed-packages list is filtered the same way, keeping abind 1.4-5 and dropping
    // secretpkg.
    assertEquals("abind 1.4-5", item("cran-installed.packages", "abind 1.4-5\nsecretpkg 2.0\n").getContent());
  }

  @Test
  void bowerDependenciesAreWrittenBackOnlyWhenBowerScanningIsEnabled() throws IOException {
    String bower = "{\"name\":\"app\",\"dependencies\":{\"jquery\":\"=3.6.0\",\"lodash\":"
        + "\">=4.0.0\",\"secret-ui\":\"1.0.0\"}}";
    // With the flag at its default the bower file gives no item at all; the off and on folders
    // keep the two files apart.
    assertTrue(scan("off/bower.json", bower).getScanItems().isEmpty());
    config.bowerScanningEnabled = true;
    // Only the dependencies object is written back: name and the refused secret-ui are gone, and
    // version strings stay exactly as given.
    assertEquals("{\"dependencies\":{\"jquery\":\"=3.6.0\",\"lodash\":\">=4.0.0\"}}",
        item("on/bower.json", bower).getContent());
  }

  @Test
  void cargoLockBecomesAnSbomOfCargoPurls() throws IOException {
    String content = item("Cargo.lock", "version = 3\n\n[[package]]\nname = \"serde\"\nversion = \"1.0.130\"\n"
        + "source = \"registry+https://github.com/rust-lang/crates.io-index\"\n\n"
        + "[[package]]\nname = \"secret-crate\"\nversion = \"0.1.0\"\n").getContent();
    // Each package becomes a cargo purl of name and version; the source url is not part of it.
    assertTrue(content.contains("<purl>pkg:cargo/serde@1.0.130</purl>"), content);
    assertFalse(content.contains("secret"), content);
  }

  @Test
  void clairScannerReportKeepsTheVulnerabilitiesOfIncludedFeaturesAndMarksThirdPartyContent() throws IOException {
    // The unapproved list and the secret-tool vulnerability are dropped, while image and the kept
    // vulnerability's fields, severity included, stay in their original order.
    Scan scan = scan("clair-scanner-output.json", "{\"image\":\"debian:9\",\"unapproved\":[\"CVE-1\"],"
        + "\"vulnerabilities\":[{\"featurename\":\"glibc\",\"featureversion\":\"2.24\",\"vulnerability\":\"CVE-1\","
        + "\"severity\":\"High\"},{\"featurename\":\"secret-tool\",\"featureversion\":\"1\",\"vulnerability\":\"CVE-2\"}]}");
    assertEquals("{\"image\":\"debian:9\",\"vulnerabilities\":[{\"featurename\":\"glibc\",\"featureversion\":\"2.24\","
        + "\"vulnerability\":\"CVE-1\",\"severity\":\"High\"}]}", scan.getScanItems().get(0).getContent());
    // A clair report also marks the scan as holding third-party content.
    assertTrue(scan.isHasThirdPartyScanContent());
  }

  @Test
  void podfileLockBecomesAnSbomOfItsPods() throws IOException {
    String content = item("Podfile.lock", "PODS:\n  - \"Firebase/Core (8.0.0)\":\n    - FirebaseAnalytics (= 8.0.0)\n"
        + "  - secretkit (1.0.0)\n\nDEPENDENCIES:\n  - Firebase/Core\n\nCOCOAPODS: 1.11.2\n").getContent();
    assertTrue(content.contains("<purl>pkg:cocoapods/Firebase@8.0.0#Core</purl>"), content);
    assertFalse(content.contains("secret") || content.contains("FirebaseAnalytics"), content);
  }

  @Test
  void conanFilesAreReadIntoTheirSectionsLessTheRefusedDependencies() throws IOException {
    // The five sections that stay empty across the three conan expectations; each assertion
    // replaces the one section it fills.
    String empty = "\"buildRequires\":[],\"fullRequires\":[],\"generators\":[],\"options\":[],\"imports\":[]}";
    // conanfile.txt: a reference name/version@owner/channel fills all four fields, the comment
    // line is ignored and the generators section gives cmake.
    assertEquals("{\"requires\":[{\"name\":\"zlib\",\"version\":\"1.2.11\",\"owner\":\"conan\",\"channel\":\"stable\"}],"
            + empty.replace("\"generators\":[]", "\"generators\":[\"cmake\"]"),
        item("conanfile.txt", "# deps\n[requires]\nzlib/1.2.11@conan/stable\nsecret-lib/1.0\n\n[generators]\ncmake\n")
            .getContent());
    // conaninfo.txt: full_requires lines lose everything after the colon and become name and
    // version; settings and recipe_hash are not carried over.
    assertEquals("{\"requires\":[]," + empty.replace("\"fullRequires\":[]",
            "\"fullRequires\":[{\"name\":\"zlib\",\"version\":\"1.2.11\"}]"),
        item("conaninfo.txt", "[settings]\n    os=Linux\n[full_requires]\n"
            + "    zlib/1.2.11:6af9cc7cb931c5ad942174fd7838eb655717c709\n"
            + "    secret-lib/2.0@acme/stable:0a420ff5c47119e668867cdb51baff0eca1fdb68\n[recipe_hash]\n    4b0e\n")
            .getContent());
    // conanfile.py: the requires tuple gives zlib, the nested tuple with secret-lib is refused by
    // name, and tool_requires inside build_requirements fills buildRequires.
    assertEquals("{\"requires\":[{\"name\":\"zlib\",\"version\":\"1.2.11\"}]," + empty.replace("\"buildRequires\":[]",
            "\"buildRequires\":[{\"name\":\"cmake\",\"version\":\"3.21.0\"}]"),
        item("conanfile.py", "from conans import ConanFile\n\nclass App(ConanFile):\n"
            + "    requires = (\"zlib/1.2.11\",\n                (\"secret-lib/1.0\", \"private\"))\n\n"
            + "    def build_requirements(self):\n        self.tool_requires(\"cmake/3.21.0\")\n").getContent());
  }

  @Test
  void condaListTableBecomesAnSbomAndOtherContentKeepsItsLines() throws IOException {
    // A conda list table with a Name, Version, Build, Channel header becomes an SBOM, while plain
    // name=version=build lines stay a CONDA_FILE; separate folders keep the two conda.txt files
    // apart.
    ScanItem table = item("table/conda.txt", "# packages in environment at /opt/conda:\n#\n"
        + "# Name        Version     Build            Channel\n"
        + "numpy         1.21.2      py39h20f2e39_0   conda-forge\nsecret-pkg    1.0         0\n");
    assertEquals(ItemContentType.SBOM, table.getContentType());
    // Build and channel become purl qualifiers, with the ampersand escaped as &amp; inside the XML
    // content.
    assertTrue(table.getContent().contains("pkg:conda/numpy@1.21.2?build=py39h20f2e39_0&amp;channel=conda-forge"),
        table.getContent());
    assertFalse(table.getContent().contains("secret"), table.getContent());
    ScanItem lines = item("lines/conda.txt", "numpy=1.21.2=py39h20f2e39_0\nsecret-pkg=1.0=0\n");
    assertEquals(ItemContentType.CONDA_FILE, lines.getContentType());
    assertEquals("numpy=1.21.2=py39h20f2e39_0", lines.getContent());
  }
}
