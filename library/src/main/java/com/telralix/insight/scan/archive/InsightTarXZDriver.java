package com.telralix.insight.scan.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import zz.de.schlichtherle.truezip.fs.FsModel;
import zz.de.schlichtherle.truezip.fs.archive.tar.TarInputShop;
import zz.de.schlichtherle.truezip.fs.archive.tar.TarXZDriver;
import zz.de.schlichtherle.truezip.socket.IOPoolProvider;

public class InsightTarXZDriver
    extends TarXZDriver
{
  private static final Logger log = Logger.getLogger(InsightTarXZDriver.class.getName());

  public InsightTarXZDriver(final IOPoolProvider provider)
  {
    super(provider);
  }

  @Override
  protected TarInputShop newTarInputShop(
          final FsModel model, final InputStream in)
          throws IOException
  {
    try {
      return super.newTarInputShop(model, in);
    }
    catch (IOException ex) {
      log.warning(TFileUtils.getDriverErrorMessage(model, ex));
      throw ex;
    }
  }
}
