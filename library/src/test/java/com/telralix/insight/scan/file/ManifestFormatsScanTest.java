/*
 * Runs several manifest formats through the ManifestScans helpers, which write a file under the
 * temporary folder, scan it and return its processed content or the purls in that content. Each
 * test spells out the full expected result, so it shows both what a processor keeps and what it
 * leaves out: dev and test scopes, names starting with secret, unresolved, ranged or floating
 * versions, and excluded assets.
 */
package com.telralix.insight.scan.file;

import static com.telralix.insight.scan.file.ManifestScans.content;
import static com.telralix.insight.scan.file.ManifestScans.purls;
import static com.telralix.insight.scan.file.ManifestScans.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestFormatsScanTest
{
  @TempDir
  Path dir;

  @Test
  void composerLockKeepsNamesAndVersionsOfThePackages() throws Exception {
    Path lock = write(dir.resolve("composer.lock"), """
        {"content-hash":"abc","packages":[
          {"name":"vendor/a","version":"1.0.0","source":{"type":"git"}},
          {"name":"secret/b","version":"2.0.0"}],
         "packages-dev":[{"name":"vendor/t","version":"3.0.0"}]}""");
    // Only name and version of the non-dev packages survive; content-hash, source and packages-dev
    // are removed, and so is secret/b.
    assertEquals("{\"packages\":[{\"name\":\"vendor/a\",\"version\":\"1.0.0\"}]}", content(lock));
  }

  @Test
  void pomResolvesPropertiesAndLeavesOutTestProvidedRangesAndEmbeddedPoms() throws Exception {
    String pom = """
        <project><modelVersion>4.0.0</modelVersion>
          <groupId>g</groupId><artifactId>app</artifactId><version>1</version>
          <properties><a.version>1.2</a.version></properties>
          <dependencies>
            <dependency><groupId>g</groupId><artifactId>a</artifactId><version>${a.version}</version></dependency>
            <dependency><groupId>g</groupId><artifactId>b</artifactId><version>2</version>
              <type>zip</type><classifier>bin</classifier></dependency>
            <dependency><groupId>g</groupId><artifactId>t</artifactId><version>1</version><scope>test</scope></dependency>
            <dependency><groupId>g</groupId><artifactId>p</artifactId><version>1</version><scope>provided</scope></dependency>
            <dependency><groupId>g</groupId><artifactId>r</artifactId><version>[1,2)</version></dependency>
            <dependency><groupId>g</groupId><artifactId>u</artifactId><version>${unknown}</version></dependency>
            <dependency><groupId>secret</groupId><artifactId>s</artifactId><version>1</version></dependency>
          </dependencies>
          <dependencyManagement><dependencies>
            <dependency><groupId>g</groupId><artifactId>m</artifactId><version>3</version></dependency>
          </dependencies></dependencyManagement>
        </project>""";
    // Worked: a takes 1.2 from a.version, b carries classifier and type as qualifiers and m comes
    // from dependencyManagement; t and p fall by scope, r by its range, u by its unknown property
    // and s by its group.
    assertEquals(List.of("pkg:maven/g/a@1.2", "pkg:maven/g/b@2?classifier=bin&type=zip", "pkg:maven/g/m@3"),
        purls(content(write(dir.resolve("pom.xml"), pom))));
    // The same pom under a META-INF/maven path inside lib is treated as embedded and yields null
    // content.
    assertNull(content(write(dir.resolve("lib/META-INF/maven/g/app/pom.xml"), pom)));
  }

  @Test
  void nugetPackagesConfigAndCsProjBecomeSboms() throws Exception {
    Path config = write(dir.resolve("packages.config"), """
        <?xml version="1.0" encoding="utf-8"?>
        <packages>
          <package id="A" version="1.0.0" targetFramework="net48" />
          <package id="NoVersion" version="" />
          <package id="secret.Lib" version="1.0.0" />
        </packages>""");
    // Only A remains: NoVersion has an empty version and secret.Lib is refused.
    assertEquals(List.of("pkg:nuget/A@1.0.0"), purls(content(config)));

    Path csproj = write(dir.resolve("app.csproj"), """
        <Project Sdk="Microsoft.NET.Sdk">
          <PropertyGroup><TargetFramework>net6.0</TargetFramework></PropertyGroup>
          <ItemGroup>
            <PackageReference Include="A" Version="1.0.0" />
            <PackageReference Include="Floating" Version="1.*" />
            <PackageReference Include="Analyzer" Version="2.0.0"><IncludeAssets>none</IncludeAssets></PackageReference>
            <PackageReference Include="Tool" Version="2.0.0"><ExcludeAssets>all</ExcludeAssets></PackageReference>
          </ItemGroup>
          <ItemGroup>
            <Reference Include="System.X, Version=4.0.0.0, Culture=neutral" />
            <Reference Include="NoVersion" />
            <COMReference Include="MSXML2"><VersionMajor>6</VersionMajor><VersionMinor>0</VersionMinor></COMReference>
          </ItemGroup>
        </Project>""");
    // Floating 1.* is dropped, as are packages with IncludeAssets none or ExcludeAssets all; a
    // Reference takes its version from the Version part of Include, a COMReference from
    // VersionMajor and VersionMinor, and NoVersion has none.
    assertEquals(List.of("pkg:nuget/A@1.0.0", "pkg:nuget/System.X@4.0.0.0", "pkg:nuget/MSXML2@6.0"),
        purls(content(csproj)));
  }

  @Test
  void poetryLockListsEachDistributionFileWithItsDependencies() throws Exception {
    Path lock = write(dir.resolve("poetry.lock"), """
        [[package]]
        name = "requests"
        version = "2.31.0"
        category = "main"

        [package.dependencies]
        idna = ">=2.5"
        urllib3 = "1.26.5"

        [[package]]
        name = "urllib3"
        version = "1.26.5"
        category = "main"

        [[package]]
        name = "pytest"
        version = "7.0.0"
        category = "dev"

        [metadata]
        lock-version = "1.1"

        [metadata.files]
        requests = [
            {file = "requests-2.31.0-py3-none-any.whl", hash = "sha256:1"},
        ]
        urllib3 = [
            {file = "urllib3-1.26.5-py2.py3-none-any.whl", hash = "sha256:2"},
            {file = "urllib3-1.26.5.tar.gz", hash = "sha256:3"},
        ]
        """);
    List<String> purls = purls(content(lock));
    purls.sort(null);
    String requests = "pkg:pypi/requests@2.31.0?extension=whl&qualifier=py3-none-any";
    String urllib3Sdist = "pkg:pypi/urllib3@1.26.5?extension=tar.gz";
    String urllib3Wheel = "pkg:pypi/urllib3@1.26.5?extension=whl&qualifier=py2.py3-none-any";
    // Each distribution file gives its own purl, with its extension and any wheel tag as
    // qualifiers, and the dependency on urllib3 expands to a path entry per urllib3 file; idna has
    // no files entry and pytest is dev, so neither appears.
    assertEquals(List.of(requests, requests + " > " + urllib3Sdist, requests + " > " + urllib3Wheel, urllib3Sdist,
        urllib3Wheel), purls);
  }

  @Test
  void yumPackagesKeepsThePackageRowsLessSensitiveNames() throws Exception {
    Path list = write(dir.resolve("yum-packages.txt"), """
        Loaded plugins: fastestmirror, ovl
        Installed Packages
        bash.x86_64                 4.2.46-34.el7           @base
        openssl-libs.x86_64         1:1.0.2k-19.el7         @updates
        secret-tool.noarch          1.0-1                   @local
        """);
    // Plugin and header lines are dropped, runs of spaces between columns collapse to one, and the
    // secret-tool row is left out.
    assertEquals("bash.x86_64 4.2.46-34.el7 @base\nopenssl-libs.x86_64 1:1.0.2k-19.el7 @updates", content(list));
  }
}
