/*
 * Feeds one small manifest at a time through ManifestScans, which visits it with the "secret.*"
 * sensitive-name pattern, and checks the single item that comes back. Each test mixes allowed
 * entries with one entry the pattern refuses. It then asserts the content type, and that the
 * allowed entries keep their order while the refused one is gone. Line-based formats come back as
 * trimmed text, Gemfile.lock turns into an SBOM, and Package.resolved into rewritten JSON.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.ScanItem;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zz.com.google.gson.JsonObject;
import zz.com.google.gson.JsonParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Debian, Drupal, Go, pip requirements, Gemfile.lock and Package.resolved files through FileVisitor, each holding
 * a component that the "secret.*" sensitive-name pattern refuses.
 */
class PackageListAndLockProcessorsTest
{
  @TempDir
  Path dir;

  @Test
  void debianAndDrupalListsKeepTheLinesOfIncludedComponents() throws IOException {
    // The tab-separated secret-tool line and the blank line are dropped, and no trailing newline
    // is left after the kept line.
    assertEquals("openssl 1.1.1n-0+deb11u3",
        scan("debian-packages.txt", "openssl 1.1.1n-0+deb11u3\nsecret-tool\t2.0\n\n", ItemContentType.DEBIAN_FILE));
    // The second row names its component in double quotes and is still refused and dropped.
    assertEquals("views,8.x-3.0",
        scan("drupal-components.csv", "views,8.x-3.0\n\"secret_module\",1.0\n", ItemContentType.DRUPAL_FILE));
  }

  @Test
  void goFilesKeepTheirIncludedModulesAndGopkgLockGivesNameAndVersionOrRevision() throws IOException {
    // Both go.sum lines of the refused module go, the hash line and the /go.mod line, while both
    // lines of pkg/errors stay.
    assertEquals("github.com/pkg/errors v0.9.1 h1:Fdas=\ngithub.com/pkg/errors v0.9.1/go.mod h1:bwaw=",
        scan("go.sum", "github.com/pkg/errors v0.9.1 h1:Fdas=\ngithub.com/pkg/errors v0.9.1/go.mod h1:bwaw=\n"
            + "secret.example.com/lib v1.0.0 h1:abc=\nsecret.example.com/lib v1.0.0/go.mod h1:def=\n",
            ItemContentType.GO_MODULE));
    // A go.list line with only a module path and no version is kept as it is.
    assertEquals("example.com/app\ngolang.org/x/text v0.3.7",
        scan("go.list", "example.com/app\ngolang.org/x/text v0.3.7\nsecret.example.com/lib v1.0.0\n",
            ItemContentType.GO_MODULE));
    // Each [[projects]] table becomes one "name version" line. pkg/errors has a version, so v0.8.0
    // wins over its revision, while x/sys has only a branch and revision, so the revision is used.
    // The [solve-meta] table adds nothing.
    assertEquals("github.com/pkg/errors v0.8.0\ngolang.org/x/sys 3b87a42e500a",
        scan("Gopkg.lock", "[[projects]]\n  name = \"github.com/pkg/errors\"\n  packages = [\".\"]\n"
            + "  revision = \"645ef00459ed\"\n  version = \"v0.8.0\"\n\n"
            + "[[projects]]\n  branch = \"master\"\n  name = \"golang.org/x/sys\"\n  revision = \"3b87a42e500a\"\n\n"
            + "[[projects]]\n  name = \"secret.example.com/lib\"\n  version = \"v1.0.0\"\n\n"
            + "[solve-meta]\n  inputs-digest = \"abc\"\n", ItemContentType.GO_MODULE));
  }

  @Test
  void requirementsGiveIncludedDependenciesWithoutCommentsAndOptions() throws IOException {
    // The comment line, the -i and --hash option lines, the blank line and the trailing comment
    // are dropped. The spaces around == are removed, but the [security] extra stays.
    assertEquals("requests[security]==2.25.1\nflask",
        scan("requirements.txt", "# pinned for production\n-i https://pypi.org/simple\n--hash=sha256:abc\n"
            + "requests[security] == 2.25.1  # security fixes\nsecret-lib>=1.0\n\nflask\n",
            ItemContentType.PYTHON_REQUIREMENTS));
  }

  @Test
  void gemfileLockSpecsBecomeAnSbomOfGemPurls() throws IOException {
    String sbom = scan("Gemfile.lock", "GEM\n  remote: https://rubygems.org/\n  specs:\n    rack (2.2.3)\n"
        + "    secret-gem (1.0.0)\n      rack (>= 2.0)\n\nPLATFORMS\n  ruby\n\nDEPENDENCIES\n  secret-gem\n\n"
        + "BUNDLED WITH\n   2.2.3\n", ItemContentType.RUBY_GEMS);
    assertTrue(sbom.contains("<purl>pkg:gem/rack@2.2.3</purl>"), sbom);
    // Counts components by splitting on "<component " with its space, so "<components>" does not
    // match: one match gives two pieces, hence one.
    assertEquals(1, sbom.split("<component ").length - 1, sbom);
    // The text secret appears nowhere, so the refused gem leaves no component, purl or name
    // behind.
    assertFalse(sbom.contains("secret"), sbom);
  }

  @Test
  void packageResolvedIsWrittenBackWithoutExcludedPinsInBothVersions() throws IOException {
    String v1 = "{\"object\":{\"pins\":[" + pin("package", "Alamofire", "repositoryURL") + ","
        + pin("package", "secretKit", "repositoryURL") + "]},\"version\":1}";
    JsonObject resolved = JsonParser.parseString(scan("v1/Package.resolved", v1, ItemContentType.SWIFT_PACKAGE_FILE))
        .getAsJsonObject();
    assertEquals(1, resolved.get("version").getAsInt());
    assertEquals(JsonParser.parseString("[" + pin("package", "Alamofire", "repositoryURL") + "]"),
        resolved.getAsJsonObject("object").getAsJsonArray("pins"));

    // Version 2 keeps pins at the top, keyed by "identity" and "location", and here the refused
    // pin comes first, so removal is checked at the head of the array as well as at its tail.
    String v2 = "{\"pins\":[" + pin("identity", "secretkit", "location") + ","
        + pin("identity", "alamofire", "location") + "],\"version\":2}";
    resolved = JsonParser.parseString(scan("v2/Package.resolved", v2, ItemContentType.SWIFT_PACKAGE_FILE))
        .getAsJsonObject();
    // Comparing parsed JSON elements rather than strings lets the rewrite change spacing or field
    // order without failing.
    assertEquals(JsonParser.parseString("[" + pin("identity", "alamofire", "location") + "]"),
        resolved.getAsJsonArray("pins"));
  }

  private static String pin(final String nameKey, final String name, final String urlKey) {
    // %2$s reuses the second argument, so the URL ends in the package name followed by .git; every
    // pin gets the same state.
    return String.format("{\"%s\":\"%s\",\"%s\":\"https://github.com/acme/%2$s.git\","
        + "\"state\":{\"revision\":\"ab12\",\"version\":\"1.0.0\"}}", nameKey, name, urlKey);
  }

  /**
   * Writes {@code text} to {@code name} under the temporary folder, visits it with the "secret.*" pattern
   * configured and returns the content of the one item it gives, after checking its content type.
   */
  private String scan(final String name, final String text, final ItemContentType contentType) throws IOException {
    List<ScanItem> items = ManifestScans.scan(ManifestScans.write(dir.resolve(name), text));
    // Exactly one item must come out, so a processor that yields nothing or splits the file fails
    // here, before the content is read.
    assertEquals(1, items.size());
    assertEquals(contentType, items.get(0).getContentType());
    return items.get(0).getContent();
  }
}
