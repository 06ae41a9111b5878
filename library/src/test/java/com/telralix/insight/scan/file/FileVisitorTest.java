/*
 * Runs FileVisitor over files written under a temporary folder, each time with a new ScanSession
 * over the shared ScanConfiguration and a ManifestContentProcessor. Settings must be put on config
 * before visitor() is called, because the session is built from it there; the session field then
 * hands the test the scan the visitor filled. The tests cover SBOM files and exclusions, container
 * references, license-gated Terraform and IaC input, sensitive component names in a pom, and an
 * npm lock that yields a module with a dependency graph.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanModule;
import com.telralix.insight.scan.model.ScanSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.codec.digest.DigestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileVisitorTest
{
  private static final Logger log = LoggerFactory.getLogger(FileVisitorTest.class);

  @TempDir
  Path dir;

  private final ScanConfiguration config = new ScanConfiguration();

  private ScanSession session;

  /**
   * Replaces session on each call, so results must be read from the session of the visitor just
   * used.
   */
  private FileVisitor visitor() {
    session = new ScanSession(config);
    return new FileVisitor(session, new ManifestContentProcessor(new Config(), new Anonymizer(), new Digester(), log),
        log);
  }

  /**
   * Creates missing parent folders so names with a folder part, such as excluded/bom.xml, can be
   * written.
   */
  private Path write(final String name, final String text) throws IOException {
    Path file = dir.resolve(name);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text);
  }

  @Test
  void sbomFilesGiveTheirTextAndMarkTheScanThirdParty() throws IOException {
    // The regex matches the path of the third file only, so two items are expected.
    config.setFileExclusions(List.of(".*/excluded/.*"));
    Path bomXml = write("bom.xml", "<bom/>");
    Path bomJson = write("my-project-bom.json", "{\"bomFormat\":\"CycloneDX\"}");
    Path excluded = write("excluded/bom.xml", "<bom/>");
    FileVisitor visitor = visitor();
    for (Path file : List.of(bomXml, bomJson, excluded)) {
      visitor.visit(new TFile(file.toFile()));
    }

    List<ScanItem> items = session.getScan().getScanItems();
    assertEquals(2, items.size());
    for (int i = 0; i < 2; i++) {
      Path file = List.of(bomXml, bomJson).get(i);
      // Item paths are expected with forward slashes, hence the backslash replacement for Windows
      // paths.
      assertEquals(file.toString().replace('\\', '/'), items.get(i).getPath());
      assertEquals(Files.readString(file), items.get(i).getContent());
      assertEquals(ItemContentType.SBOM, items.get(i).getContentType());
      // The SHA-1 is taken over the file's raw bytes.
      assertEquals(DigestUtils.sha1Hex(Files.readAllBytes(file)), items.get(i).getSha1());
    }
    assertTrue(session.getScan().isHasThirdPartyScanContent());
    // The files counter counts the two processed files and not the excluded one.
    assertEquals(2, visitor.getStats().files.get());
  }

  @Test
  void containerReferenceGivesItsImageReference() {
    // The container: prefix marks an image reference, not a file on disk.
    visitor().visit(new TFile("container:docker.io/acme/reg:1.0"));

    ScanItem item = session.getScan().getScanItems().get(0);
    assertEquals(ItemContentType.CONTAINER_URI, item.getContentType());
    assertEquals("docker.io/acme/reg:1.0", item.getContent());
    // Here the SHA-1 is of the reference text itself, as there is no file content.
    assertEquals(DigestUtils.sha1Hex("docker.io/acme/reg:1.0"), item.getSha1());
    assertTrue(session.getScan().isHasThirdPartyScanContent());
  }

  @Test
  void terraformPlanAndIacFolderAreRefusedWithoutLicensedFeature() throws IOException {
    Path plan = write("plan.tfplan", "{\"format_version\":\"1.0\"}");
    write("iac/main.tf", "resource \"aws_s3_bucket\" \"b\" {}");
    FileVisitor visitor = visitor();
    visitor.visit(new TFile(plan.toFile()));
    // The IaC folder is named by prefixing its path with IAC_PATH_PREFIX.
    visitor.visit(new TFile(ManifestContentProcessor.IAC_PATH_PREFIX + dir.resolve("iac")));

    assertTrue(session.getScan().getScanItems().isEmpty());
    assertFalse(session.getScan().isHasThirdPartyScanContent());
    // Refusal is silent: no item, no error counted, no third-party flag and no licensed feature
    // recorded.
    assertEquals(0, visitor.getStats().errorCount.get());
    assertEquals(Set.of(), session.getLicensedFeatures());
  }

  @Test
  void componentWithSensitiveNameIsLeftOut() throws IOException {
    // This pattern matches the groupId secret.corp of the second dependency.
    config.setSensitiveResourceNamePatterns(List.of("secret.*"));
    Path pom = write("pom.xml", "<project><modelVersion>4.0.0</modelVersion><dependencies>"
        + "<dependency><groupId>com.acme</groupId><artifactId>lib</artifactId><version>1.0</version></dependency>"
        + "<dependency><groupId>secret.corp</groupId><artifactId>hidden</artifactId><version>2.0</version></dependency>"
        + "</dependencies></project>");
    visitor().visit(new TFile(pom.toFile()));

    String content = session.getScan().getScanItems().get(0).getContent();
    assertTrue(content.contains("pkg:maven/com.acme/lib@1.0"), content);
    // The artifactId hidden does not match the pattern itself, so its absence shows the whole
    // dependency was dropped by its group.
    assertFalse(content.contains("hidden"), content);
  }

  @Test
  void packageLockRecordsTheNpmModuleWithItsDependencyGraph() throws IOException {
    // package.json sits beside the lock; only the lock is visited.
    write("package.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"a\":\"^1.0.0\"}}");
    Path lock = write("package-lock.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"lockfileVersion\":1,"
        + "\"dependencies\":{\"a\":{\"version\":\"1.1.0\",\"requires\":{\"b\":\"^2.0.0\"}},"
        + "\"b\":{\"version\":\"2.3.0\"}}}");
    visitor().visit(new TFile(lock.toFile()));

    List<ScanModule> modules = session.getScan().getModules();
    assertEquals(1, modules.size());
    ScanModule module = modules.get(0);
    assertEquals("pkg:npm/app@1.0.0", module.getPurl());
    assertEquals("npm", module.getFormat());
    assertEquals(lock.toString().replace('\\', '/'), module.getManifest());
    // a, named in the dependencies of package.json, is direct; b, reached only through a's
    // requires, is its child and not direct.
    ScanModule.Dependency a = module.getDependencies().get("pkg:npm/a@1.1.0");
    assertTrue(a.isDirect());
    assertEquals(Set.of("pkg:npm/b@2.3.0"), a.getChildIds());
    assertFalse(module.getDependencies().get("pkg:npm/b@2.3.0").isDirect());
    // Two entries: each locked package appears once, keyed by its purl.
    assertEquals(2, module.getDependencies().size());
  }
}
