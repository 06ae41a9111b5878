package com.telralix.insight.scan.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import zz.de.schlichtherle.truezip.fs.FsModel;
import zz.de.schlichtherle.truezip.fs.archive.tar.TarBZip2Driver;
import zz.de.schlichtherle.truezip.fs.archive.tar.TarInputShop;
import zz.de.schlichtherle.truezip.socket.IOPoolProvider;

public class InsightTarBZip2Driver
    extends TarBZip2Driver
{
  private static final Logger log = Logger.getLogger(InsightTarBZip2Driver.class.getName());

  public InsightTarBZip2Driver(final IOPoolProvider provider)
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
