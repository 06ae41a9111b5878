package com.telralix.insight.scan.archive;

import zz.de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import zz.de.schlichtherle.truezip.fs.archive.zip.JarDriverEntry;
import zz.de.schlichtherle.truezip.socket.IOPoolProvider;
import zz.de.schlichtherle.truezip.zip.ZipEntry;

class InsightJarDriver
    extends InsightZipDriver
{
  public InsightJarDriver
      (final IOPoolProvider provider)
  {
    super(provider, JarDriver.JAR_CHARSET);
  }

  @Override
  public boolean getPreambled()
  { return true; }

  @Override
  public JarDriverEntry newEntry(final String name)
  { return new InsightJarDriverEntry(name); }

  @Override
  public JarDriverEntry newEntry(
      final String name, final ZipEntry template)
  { return new InsightJarDriverEntry(name, template); }

  static class InsightJarDriverEntry extends JarDriverEntry
  {
    public InsightJarDriverEntry(String name)
    {
      super(name);
    }

    protected InsightJarDriverEntry(String name, ZipEntry template)
    {
      super(name, template);
    }
  }
}
