package com.telralix.insight.scan.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import zz.de.schlichtherle.truezip.file.TArchiveDetector;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.de.schlichtherle.truezip.file.TFileInputStream;
import zz.de.schlichtherle.truezip.fs.FsDriver;
import zz.de.schlichtherle.truezip.fs.FsModel;
import zz.de.schlichtherle.truezip.fs.FsScheme;
import zz.de.schlichtherle.truezip.fs.archive.tar.TarBZip2Driver;
import zz.de.schlichtherle.truezip.fs.archive.tar.TarDriver;
import zz.de.schlichtherle.truezip.fs.archive.tar.TarGZipDriver;
import zz.de.schlichtherle.truezip.fs.archive.tar.TarXZDriver;
import zz.de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import zz.de.schlichtherle.truezip.fs.archive.zip.OdfDriver;
import zz.de.schlichtherle.truezip.fs.archive.zip.ReadOnlySfxDriver;
import zz.de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import zz.de.schlichtherle.truezip.fs.sl.FsDriverLocator;
import zz.de.schlichtherle.truezip.socket.sl.IOPoolLocator;

public class TFileUtils
{
  public static enum Driver
  {
    ZIP, JAR, TAR, TGZ, TBZ, TXZ
  }

  /**
   * Returns the stored size of {@code file}: its size on the host file system when it is not
   * inside an archive, otherwise its size as an entry of the enclosing archive, without treating
   * the entry itself as an archive.
   * <p/>
   * Throws {@code NullPointerException} if {@code file} is {@code null}.
   */
  public static long dataLength (TFile file)
  {
    TFile parent = file.getEnclArchive();
    if (parent == null) {
      return new File(file.getPath()).length();
    }

    TFile innerArchive = file.getInnerArchive();
    if (null != innerArchive) {
      return new TFile(file.getParentFile(), file.getName(), TArchiveDetector.NULL).length();
    }

    return file.getFile().length();
  }

  public static InputStream openInputStream (TFile file)
      throws IOException
  {
    if (file.isArchive()) {
      TFile parent = file.getEnclArchive();
      if (parent == null) {
        return new FileInputStream(file);
      }
      else
      {
        return new TFileInputStream(new TFile(file.getParentFile(), file.getName(), TArchiveDetector.NULL));
      }
    }
    else {
      return new TFileInputStream(file);
    }

  }

  public static TArchiveDetector getArchiveDetector(Map<Driver, String> driverMappings, Collection<String> badExtensions)
  {
    Map<FsScheme, FsDriver> drivers = new HashMap<>(FsDriverLocator.SINGLETON.get());

    FsDriver zipDriver = new InsightZipDriver(IOPoolLocator.SINGLETON);
    FsDriver jarDriver = new InsightJarDriver(IOPoolLocator.SINGLETON);
    FsDriver sfxDriver = new InsightReadOnlySfxDriver(IOPoolLocator.SINGLETON);
    FsDriver tarDriver = new InsightTarDriver(IOPoolLocator.SINGLETON);
    FsDriver tarBZip2Driver = new InsightTarBZip2Driver(IOPoolLocator.SINGLETON);
    FsDriver tarGZipDriver = new InsightTarGZipDriver(IOPoolLocator.SINGLETON);
    FsDriver tarXZDriver = new InsightTarXZDriver(IOPoolLocator.SINGLETON);
    Iterator<Entry<FsScheme, FsDriver>> it = drivers.entrySet().iterator();

    while (it.hasNext()) {
      Entry<FsScheme, FsDriver> entry = it.next();
      if (entry.getValue() instanceof OdfDriver) {
        it.remove();
      }
      else if (entry.getValue() instanceof JarDriver) {
        entry.setValue(jarDriver);
      }
      else if (entry.getValue() instanceof ReadOnlySfxDriver) {
        entry.setValue(sfxDriver);
      }
      else if (entry.getValue() instanceof ZipDriver) {
        entry.setValue(zipDriver);
      }
      else if (entry.getValue() instanceof TarBZip2Driver) {
        entry.setValue(tarBZip2Driver);
      }
      else if (entry.getValue() instanceof TarGZipDriver) {
        entry.setValue(tarGZipDriver);
      }
      else if (entry.getValue() instanceof TarXZDriver) {
        entry.setValue(tarXZDriver);
      }
      else if (entry.getValue() instanceof TarDriver) {
        entry.setValue(tarDriver);
      }
    }

    // additional extensions read as JAR archives
    for (FsScheme scheme : toSchemes("hpi,wsr,har,sar,aar,rar,mar,nbm,whl", null)) {
      drivers.put(scheme, jarDriver);
    }

    // additional extensions read as ZIP archives
    for (FsScheme scheme : toSchemes("nupkg", null)) {
      drivers.put(scheme, zipDriver);
    }

    for (Entry<Driver, String> entry : driverMappings.entrySet()) {
      List<FsScheme> schemes = toSchemes(entry.getValue(), badExtensions);

      if (schemes.isEmpty()) {
        continue;
      }

      FsDriver driver;
      switch(entry.getKey()) {
        case ZIP:
          driver = zipDriver;
          break;
        case JAR:
          driver = jarDriver;
          break;
        case TAR:
          driver = tarDriver;
          break;
        case TBZ:
          driver = tarBZip2Driver;
          break;
        case TGZ:
          driver = tarGZipDriver;
          break;
        case TXZ:
          driver = tarXZDriver;
          break;
        default:
          throw new IllegalArgumentException("unknown driver " + entry.getKey());
      }

      for (FsScheme scheme : schemes) {
        drivers.put(scheme, driver);
      }
    }

    return new TArchiveDetector(() -> drivers, (String) null);
  }

  private static List<FsScheme> toSchemes(String suffixes, Collection<String> badExtensions) {
    List<FsScheme> schemes = new ArrayList<>();

    if (suffixes != null && ! suffixes.isEmpty()) {
      String[] tokens = suffixes.trim().split("[, ]+");

      for (int i = 0; i < tokens.length; i++) {
        if (tokens[i].startsWith(".")) {
          tokens[i] = tokens[i].substring(1);
        }
        try {
          schemes.add(new FsScheme(tokens[i]));
        }
        catch (URISyntaxException e) {
          if (badExtensions != null) {
            badExtensions.add(tokens[i]);
          }
        }
      }
    }

    return schemes;
  }

  public static String getDriverErrorMessage(FsModel model, IOException exception) {
    return String.format("Error loading file %s. Exception: %s",
        model.getMountPoint().getPath().getEntryName(),
        exception.getMessage());
  }
}
