/*
 * Builds preconfigured XStream readers for two NuGet manifest formats: Packages.config into
 * Packages and Package, and csproj into Project, ItemGroup and the three reference types. Both
 * factory methods start from getXStream, which ignores members declared on Object. They then
 * restrict type permissions to the model classes and map XML element and attribute names onto
 * fields. Each call returns a new instance, so configuration made by one caller is not shared with
 * another.
 */
package com.telralix.insight.scan.file.nuget.model;

import zz.com.thoughtworks.xstream.XStream;
import zz.com.thoughtworks.xstream.io.xml.Xpp3Driver;
import zz.com.thoughtworks.xstream.mapper.MapperWrapper;
import zz.com.thoughtworks.xstream.security.NoTypePermission;

/**
 * Factory class for instantiating an {@link XStream} instance for a specific manifest type whose contents shall be
 * unmarshalled to POJO representations.
 *
 */
public class NugetFactory
{
  /**
   * Returns an {@link XStream} instance for unmarshalling {@code Packages.config} representations to
   * {@link Packages} instances.
   */
  public static XStream newPackagesConfigInstance() {
    XStream xstream = getXStream();

    // NONE clears any permissions already held, so the allowTypeHierarchy calls after it form the
    // whole whitelist; swapping the order would wipe them out.
    xstream.addPermission(NoTypePermission.NONE);
    xstream.allowTypeHierarchy(Packages.class);
    xstream.allowTypeHierarchy(Package.class);

    // Model classes are resolved through this class's own class loader.
    xstream.setClassLoader(NugetFactory.class.getClassLoader());

    xstream.alias("packages", Packages.class);
    xstream.alias("package", Package.class);
    // Package elements sit directly under packages with no wrapper element, so they are collected
    // into the packages field as an implicit list.
    xstream.addImplicitCollection(Packages.class, "packages");

    // id and version are read from attributes, as in <package id="X" version="1.0"/>.
    xstream.useAttributeFor(Package.class, "id");
    xstream.useAttributeFor(Package.class, "version");

    return xstream;
  }

  /**
   * Returns an {@link XStream} instance for unmarshalling {@code *.csproj} representations to {@link Project}
   * instances.
   */
  public static XStream newCsProjInstance() {
    XStream xstream = getXStream();

    xstream.addPermission(NoTypePermission.NONE);
    xstream.allowTypeHierarchy(Project.class);
    xstream.allowTypeHierarchy(ItemGroup.class);
    xstream.allowTypeHierarchy(PackageReference.class);
    xstream.allowTypeHierarchy(Reference.class);
    xstream.allowTypeHierarchy(COMReference.class);

    xstream.setClassLoader(NugetFactory.class.getClassLoader());

    xstream.alias("Project", Project.class);
    xstream.alias("ItemGroup", ItemGroup.class);
    xstream.alias("PackageReference", PackageReference.class);
    xstream.alias("Reference", Reference.class);
    xstream.alias("COMReference", COMReference.class);

    // Every ItemGroup child of Project is collected into itemGroups.
    xstream.addImplicitCollection(Project.class, "itemGroups");

    // Each implicit collection names its item type, so the PackageReference, Reference and
    // COMReference children of one ItemGroup are sorted into three separate lists.
    xstream.addImplicitCollection(ItemGroup.class, "packageReferences", PackageReference.class);
    // csproj files use capitalised attribute names; these aliases map Include and Version onto the
    // lower-case fields.
    xstream.aliasAttribute(PackageReference.class, "include", "Include");
    xstream.aliasAttribute(PackageReference.class, "version", "Version");
    xstream.useAttributeFor(PackageReference.class, "include");
    xstream.useAttributeFor(PackageReference.class, "version");
    // IncludeAssets and ExcludeAssets are read as child elements, not as attributes.
    xstream.aliasField("IncludeAssets", PackageReference.class, "includeAssets");
    xstream.aliasField("ExcludeAssets", PackageReference.class, "excludeAssets");

    xstream.addImplicitCollection(ItemGroup.class, "references", Reference.class);
    xstream.aliasAttribute(Reference.class, "include", "Include");
    xstream.useAttributeFor(Reference.class, "include");

    xstream.addImplicitCollection(ItemGroup.class, "comReferences", COMReference.class);
    xstream.aliasAttribute(COMReference.class, "include", "Include");
    xstream.aliasField("VersionMajor", COMReference.class, "versionMajor");
    xstream.aliasField("VersionMinor", COMReference.class, "versionMinor");

    return xstream;
  }

  /**
   * Returns a base {@link XStream} instance initialised from an {@link Xpp3Driver}.
   * Fields defined within java.lang.Object (ie: class) will be ignored.
   */
  private static XStream getXStream() {
    return new XStream(new Xpp3Driver()) {
      @Override
      protected MapperWrapper wrapMapper(final MapperWrapper next) {
        return new MapperWrapper(next)
        {
          @Override
          public boolean shouldSerializeMember(final Class definedIn, final String fieldName) {
            // Returning false keeps fields declared on Object out of the mapping.
            if (definedIn == Object.class) {
              return false;
            }
            return super.shouldSerializeMember(definedIn, fieldName);
          }
        };
      }
    };
  }
}
