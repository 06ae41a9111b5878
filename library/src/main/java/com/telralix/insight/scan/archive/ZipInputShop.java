package com.telralix.insight.scan.archive;

import java.io.IOException;
import java.io.InputStream;

import zz.de.schlichtherle.truezip.fs.FsModel;
import zz.de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import zz.de.schlichtherle.truezip.rof.ReadOnlyFile;
import zz.de.schlichtherle.truezip.zip.ZipCryptoException;
import zz.de.schlichtherle.truezip.zip.ZipEntry;

class ZipInputShop extends zz.de.schlichtherle.truezip.fs.archive.zip.ZipInputShop
{
  public ZipInputShop(
      final ZipDriver driver,
      final FsModel model,
      final ReadOnlyFile rof)
    throws IOException
  {
    super(driver, model, rof);
  }

  /**
   * Refuses to open encrypted ZIP entries by throwing a {@link ZipCryptoException};
   * returns {@code null} for unknown entries.
   */
  @Override
  protected InputStream getInputStream(String name, Boolean check, boolean process)
      throws IOException
  {
    final ZipEntry entry = getEntry(name);
    if (null == entry)
      return null;
    if (entry.isEncrypted())
      throw new ZipCryptoException("ZIP entry '" + name + "' is encrypted");
    return super.getInputStream(name, check, process);
  }
}
