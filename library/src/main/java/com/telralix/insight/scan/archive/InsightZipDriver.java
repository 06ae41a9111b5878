/*
 * Opens ZIP archives for the insight scanner with a TrueZIP ZipDriver that leaves file system
 * controllers undecorated and supplies no crypto parameters. When an archive is opened, it also
 * tries to recover entries that the central directory does not list. If that recovery fails with
 * an I/O error, it logs the error instead of throwing it.
 */
package com.telralix.insight.scan.archive;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import zz.de.schlichtherle.truezip.fs.FsController;
import zz.de.schlichtherle.truezip.fs.FsModel;
import zz.de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import zz.de.schlichtherle.truezip.fs.archive.zip.ZipDriverEntry;
import zz.de.schlichtherle.truezip.rof.ReadOnlyFile;
import zz.de.schlichtherle.truezip.socket.IOPoolProvider;
import zz.de.schlichtherle.truezip.socket.InputShop;
import zz.de.schlichtherle.truezip.zip.ZipCryptoParameters;

/**
 * A ZIP file driver without controller decoration and without support for encrypted entries.
 */
class InsightZipDriver
    extends ZipDriver
{
  /**
   * Uses ZipDriver's class name as both logger name and resource bundle, so the message keys below
   * must exist in that bundle.
   */
  private static final Logger
      logger = Logger.getLogger( ZipDriver.class.getName(),
                                 ZipDriver.class.getName());

  public InsightZipDriver(final IOPoolProvider provider)
  {
    super(provider);
  }

  protected InsightZipDriver(
      final IOPoolProvider provider,
      final Charset        charset)
  {
    super(provider, charset);
  }

  @Override
  public <M extends FsModel> FsController<M> decorate(final FsController<M> controller)
  {
    // The controller is returned as is, so no extra layers wrap it.
    return controller;
  }

  @Override
  protected ZipCryptoParameters zipCryptoParameters(
      FsModel model, Charset charset)
  {
    // Null supplies no crypto parameters, so encrypted entries have no key source.
    return null;
  }

  @Override
  protected InputShop<ZipDriverEntry> newInputShop(
      FsModel model, ReadOnlyFile rof)
      throws IOException
  {
    ZipInputShop input = new ZipInputShop(this, model, rof);
    try {
      // An IOException here is caught and logged, and the input shop is still returned below.
      input.recoverLostEntries();
    } catch (IOException ex) {
      // The warning passes the mount point URI and the postamble length as message parameters.
      logger.log(  Level.WARNING, "junkInTheTrunk.warning",
                   new Object[] {
                     mountPointUri(model),
                     input.getPostambleLength()
                   });
      // The full exception is logged only at FINE.
      logger.log(Level.FINE, "junkInTheTrunk.fine", ex);
    }

    return input;
  }
}
