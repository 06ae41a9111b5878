/*
 * Parses a Poetry lock file (TOML) into PoetryPackage objects, split into variants by distribution
 * file. The constructor first reads each non-"dev" package entry into poetryMapPackages, keyed by
 * package URL. Each declared dependency whose version looks pinned goes into
 * poetryDependenciesMapPackages, together with the URLs of the packages that declare it. The
 * constructor then walks the file names under metadata.files. A regex splits each name into name,
 * version, platform qualifier and extension. The result either fills in or adds a package variant,
 * and it attaches a matching dependency as a child of every parent. getPoetryPackages returns the
 * flattened variants afterwards.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.PoetryPackage;
import com.telralix.insight.scan.model.ItemContentType;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.com.github.packageurl.MalformedPackageURLException;
import zz.com.github.packageurl.PackageURLBuilder;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;
import zz.org.apache.commons.lang3.StringUtils;
import zz.org.tomlj.Toml;
import zz.org.tomlj.TomlArray;
import zz.org.tomlj.TomlParseResult;
import zz.org.tomlj.TomlTable;

public class PoetryFile
{
  /**
   * Splits a distribution file name. "requests-2.28.1-py3-none-any.whl" gives name "requests",
   * version "2.28.1", qualifier "py3-none-any" and extension "whl". "requests-2.28.1.tar.gz" gives
   * no qualifier and extension "tar.gz". In "pkg-1.0-1-py3-none-any.whl" the "-1" is taken as a
   * build tag.
   */
  private static final Pattern METADATA_PACKAGE_PATTERN = Pattern.compile( "(?<name>^(.*?))([-])((?<version>([0-9a-zA-Z]*[\\.]?){1,3})([-])?(?<buildTag>[-][0-9][\\w]*)?)([-])?(?<qualifier>(py2.py3|[\\w]*)[-][\\w]*[-][\\w]*)?([.])(?<extension>(tar\\.gz|tar\\.bz2|zip|exe|egg|msi|rpm|tgz|dmg|deb|whl)$)" );

  /**
   * Matches versions starting with one of the characters [A-Za-z0-9_.!+].
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile( "^([A-Za-z0-9_.!+])" );

  /**
   * Lock entries with this category are skipped, so they never become packages or parents.
   */
  private static final String DEV_CATEGORY = "dev";

  private final Logger log = LoggerFactory.getLogger(PoetryFile.class);

  /**
   * Maps a package URL to every variant of that package. A variant is one name and version plus
   * the qualifier and extension of one distribution file. Each package starts as a single variant
   * with both of these blank.
   */
  private final Map<String, Set<PoetryPackage>> poetryMapPackages = new HashMap<>();

  /**
   * Maps a declared dependency's package URL to one PoetryPackage that carries the URLs of every
   * package declaring it.
   */
  private final Map<String, PoetryPackage> poetryDependenciesMapPackages = new HashMap<>();

  public static PoetryFile fromFileContents( final TFile file ) throws IOException
  {
    return new PoetryFile( file );
  }

  private PoetryFile( final TFile file ) throws IOException
  {
    // The lock is read as UTF-8. The try-with-resources on the existing variable closes the reader
    // on every exit.
    final Reader reader = new InputStreamReader( new TFileInputStream( file ), StandardCharsets.UTF_8 );

    try ( reader )
    {
      TomlParseResult parseResult = Toml.parse( reader );

      // Packages must be collected first, because file names only update variants and dependencies
      // already in the maps.
      createPoetryPackages(parseResult);

      // With no packages, no file name can match a parent, so metadata is skipped.
      if (!poetryMapPackages.isEmpty()) {
        // fetch metadata.files
        TomlTable metadata = parseResult.getTableOrEmpty("metadata");
        TomlTable files = metadata.getTableOrEmpty("files");

        // parse file paths
        for (final String packageName : files.dottedKeySet()) {
          // Each key under metadata.files selects an array of tables. Only the "file" string of
          // each table is used.
          TomlArray packageFiles = files.getArrayOrEmpty(packageName);
          for (int i = 0; i < packageFiles.size(); i++) {
            String fileValue = packageFiles.getTable(i).getString("file");
            processPoetryPackageFromMetadata(fileValue);
          }
        }
      }
    }
  }

   private void createPoetryPackages(TomlParseResult parseResult) {
    // parse packages
    TomlArray packages = parseResult.getArrayOrEmpty("package");
    for (int i = 0; i < packages.size(); i++) {
      TomlTable packageCoordinates = packages.getTable(i);

      // create the poetry package object
      String name = packageCoordinates.getString("name");
      String version = packageCoordinates.getString("version");
      String category = packageCoordinates.getString("category");

      // Entries with a blank or missing name or version, or with category "dev", are skipped.
      if (!StringUtils.isNoneBlank(name, version) || DEV_CATEGORY.equals(category)) {
        continue;
      }
      PoetryPackage poetryPackage = new PoetryPackage(name, version);

      String purl = getPurl(name, version);
      // When no package URL can be built, the package is dropped along with its dependencies. So
      // every parent URL stored later is a key of poetryMapPackages.
      if (purl != null) {
        addPackageToMap(poetryPackage, poetryMapPackages, purl);
        // pick the dependencies table here
        // so we can associate the parent purl to its dependencies
        TomlTable dependencies = packageCoordinates.getTableOrEmpty("dependencies");
        createPoetryPackageDependencies(dependencies, purl);
      }
    }
  }

  private void createPoetryPackageDependencies(TomlTable dependencies, final String parentPurl) {
    for (Entry<String, Object> entry : dependencies.toMap().entrySet()) {
      // A dependency may resolve to several versions, and each is recorded separately under the
      // same parent.
      for (String version : getVersions(entry.getValue())) {
        poetryPackageFromString(entry.getKey(), version, parentPurl);
      }
    }
  }

  /**
   * Collects version strings from a dependency value, recursing into arrays. A table without
   * "version" contributes null, which poetryPackageFromString then rejects as blank.
   */
  private Set<String> getVersions(final Object value) {
    Set<String> versions = new HashSet<>();
    if (value instanceof String) {
      // package = "version"
      versions.add((String)value);
    } else if (value instanceof TomlTable) {
      // package = { attributes of the package }
      versions.add(((TomlTable) value).getString("version"));
    } else if (value instanceof TomlArray) {
      // package = [{attributes of the package}, {attributes of the second package}] // here we can have multiple versions
      TomlArray array = (TomlArray)value;
      for (int i = 0; i < array.size(); i++) {
        versions.addAll(getVersions(array.get(i)));
      }
    } else {
      log.debug("Unrecognized dependency entry value " + value + ".");
    }

    return versions;
  }

  private void poetryPackageFromString( final String name, final String version, final String parentPurl )
  {
    if ( !StringUtils.isNoneBlank( version ) )
    {
      return;
    }

    // Only the first character is tested. "2.28.1" is kept, while "^2.28", ">=1.0" and "*" are
    // dropped because '^', '>' and '*' are outside the class.
    final Matcher matcher = VERSION_PATTERN.matcher( version );

    if ( matcher.find() )
    {
      PoetryPackage dependencyPackage = new PoetryPackage(name, version);
      addDependencyToMap(dependencyPackage, parentPurl);
    }
  }

  private void addDependencyToMap(final PoetryPackage dependencyPackage, final String parentPurl) {
    String purl = getPurl(dependencyPackage.getName(), dependencyPackage.getVersion());

    if (purl != null) {
      // The first package seen for a URL is kept. Later declarations of the same name and version
      // only add their parent URL to it.
      PoetryPackage poetryPackage = poetryDependenciesMapPackages.computeIfAbsent(purl, k -> dependencyPackage);
      poetryPackage.getParentsPurl().add(parentPurl);
    }
  }

  /**
   * A file name that does not match, or whose URL matches neither map, changes nothing. A URL can
   * match both a package and a dependency, and then both are updated.
   */
  private void processPoetryPackageFromMetadata(String fileValue) {
    final Matcher matcherMetadata = METADATA_PACKAGE_PATTERN.matcher(fileValue);

    if ( matcherMetadata.find() ) {
      String name = matcherMetadata.group("name");
      String version = matcherMetadata.group("version");
      String buildTag = matcherMetadata.group("buildTag");
      if (StringUtils.isNotBlank(buildTag)) {
        version = version + buildTag;
      }
      String qualifier = matcherMetadata.group("qualifier");
      String extension = matcherMetadata.group("extension");

      String purl = getPurl(name, version);
      if (purl != null) {
        Set<PoetryPackage> poetryPackagesByPurl = poetryMapPackages.get(purl);
        if (poetryPackagesByPurl != null) {
          handlePackageMetadata(name, version, qualifier, extension, poetryPackagesByPurl);
        }

        PoetryPackage dependencyPackage = poetryDependenciesMapPackages.get(purl);
        if (dependencyPackage != null) {
          handleDependencyMetadata(name, version, qualifier, extension, dependencyPackage);
        }
      }
    }
  }

  private void handlePackageMetadata(String name, String version, String qualifier, String extension, Set<PoetryPackage> poetryPackagesByPurl) {
    // A variant with the same non-null qualifier and extension already covers this file. A null
    // qualifier, as for an sdist, never matches here.
    PoetryPackage packageByQualifierAndExtension = findPackageByQualifierAndExtension(poetryPackagesByPurl, qualifier, extension);
    if (packageByQualifierAndExtension == null) {
      // The first file of a package fills in the blank variant created from its lock entry.
      PoetryPackage packageByEmptyQualifierAndExtension = findPackageByEmptyQualifierAndExtension(poetryPackagesByPurl);
      if (packageByEmptyQualifierAndExtension != null) {
        packageByEmptyQualifierAndExtension.setQualifier(qualifier);
        packageByEmptyQualifierAndExtension.setExtension(extension);
      } else {
        // Each further file creates a new variant that starts with the union of its siblings'
        // children gathered so far.
        PoetryPackage poetryPackage = new PoetryPackage(name, version, qualifier, extension);
        poetryPackagesByPurl.forEach(sibling -> poetryPackage.getPoetryPackages().addAll(sibling.getPoetryPackages()));
        poetryPackagesByPurl.add(poetryPackage);
      }
    }
  }

  private void handleDependencyMetadata(String name, String version, String qualifier, String extension, PoetryPackage dependencyPackage) {
    // The first matching file fills in the dependency's own qualifier and extension. Each later
    // file yields a fresh PoetryPackage, so every file of a dependency becomes a separate child of
    // its parents.
    if (StringUtils.isAllBlank(dependencyPackage.getQualifier(), dependencyPackage.getExtension())) {
      dependencyPackage.setQualifier(qualifier);
      dependencyPackage.setExtension(extension);
      addDependenciesToParent(dependencyPackage.getParentsPurl(), dependencyPackage);
    } else {
      PoetryPackage poetryPackage = new PoetryPackage(name, version, qualifier, extension);
      addDependenciesToParent(dependencyPackage.getParentsPurl(), poetryPackage);
    }
  }

  /**
   * Adds the child to every variant of every parent. This is the only place children are attached,
   * so a dependency with no matching metadata file never appears under a parent. parentPackages is
   * never null, because parent URLs are always keys of poetryMapPackages.
   */
  private void addDependenciesToParent(final Set<String> parentsPurl, final PoetryPackage poetryPackage) {
    parentsPurl.forEach( parentPurl -> {
      Set<PoetryPackage> parentPackages = poetryMapPackages.get(parentPurl);
      parentPackages.forEach( parentPackage -> {
        parentPackage.getPoetryPackages().add(poetryPackage);
      });
    });
  }

  private void addPackageToMap(final PoetryPackage poetryPackage, final Map<String, Set<PoetryPackage>> map, final String purl) {
    // Lock entries with the same URL collect into one set.
    Set<PoetryPackage> poetryPackages = map.getOrDefault(purl, new HashSet<>());
    poetryPackages.add(poetryPackage);
    map.put(purl, poetryPackages);
  }

  private PoetryPackage findPackageByQualifierAndExtension(final Set<PoetryPackage> poetryPackages, final String qualifier, final String extension) {
    return poetryPackages.stream().
           filter(poetryPackage -> qualifier != null && qualifier.equals(poetryPackage.getQualifier()) &&
                                   extension != null && extension.equals(poetryPackage.getExtension())).findFirst().orElse(null);
  }

  private PoetryPackage findPackageByEmptyQualifierAndExtension(final Collection<PoetryPackage> poetryPackages) {
    return poetryPackages.stream().
           filter(poetryPackage -> StringUtils.isAllBlank(poetryPackage.getQualifier(), poetryPackage.getExtension())).
           findFirst().orElse(null);
  }

  /**
   * Returns null when the builder rejects the coordinates, and every caller then skips that entry.
   */
  private String getPurl(String name, String version) {
    try {
      return PackageURLBuilder.aPackageURL()
                              .withType(ItemContentType.POETRY_LOCK.format)
                              .withName(name)
                              .withVersion(version)
                              .build()
                              .canonicalize();
    } catch (MalformedPackageURLException e) {
      log.debug("Error creating purl for name {} and version {}", name, version, e);
    }
    return null;
  }

  /**
   * Returns a new set of all variants of all packages. Dependencies appear only as their children.
   */
  public Set<PoetryPackage> getPoetryPackages() {
    return poetryMapPackages.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
  }
}
