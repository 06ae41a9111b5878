package com.telralix.insight.scan.archive;

import java.io.FileNotFoundException;
import java.io.IOException;

import zz.de.schlichtherle.truezip.fs.FsModel;
import zz.de.schlichtherle.truezip.fs.archive.zip.OptionOutputSocket;
import zz.de.schlichtherle.truezip.fs.archive.zip.ReadOnlySfxDriver;
import zz.de.schlichtherle.truezip.fs.archive.zip.ZipDriverEntry;
import zz.de.schlichtherle.truezip.socket.IOPoolProvider;
import zz.de.schlichtherle.truezip.socket.OutputShop;

class InsightReadOnlySfxDriver
    extends InsightZipDriver
{
  public InsightReadOnlySfxDriver(final IOPoolProvider provider)
  {
    super(provider, ReadOnlySfxDriver.SFX_CHARSET);
  }

  @Override
  public final boolean getPreambled()
  { return true; }

  @Override
  protected OutputShop<ZipDriverEntry> newOutputShop(
      FsModel model, OptionOutputSocket output, zz.de.schlichtherle.truezip.fs.archive.zip.ZipInputShop source)
      throws IOException
  {
    throw new FileNotFoundException("Driver class does not support creating or modifying SFX archives"); // NOI18N
  }
}
