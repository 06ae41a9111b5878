package com.telralix.insight.scan.archive;

import java.io.IOException;
import java.util.logging.Logger;

import zz.de.schlichtherle.truezip.fs.FsModel;
import zz.de.schlichtherle.truezip.fs.archive.tar.TarDriver;
import zz.de.schlichtherle.truezip.fs.archive.tar.TarInputShop;
import zz.de.schlichtherle.truezip.socket.IOPoolProvider;
import zz.de.schlichtherle.truezip.socket.InputSocket;

class InsightTarDriver
    extends TarDriver
{
  private static final Logger log = Logger.getLogger(InsightTarDriver.class.getName());

  public InsightTarDriver(final IOPoolProvider provider)
  {
    super(provider);
  }

  @Override
  public TarInputShop newInputShop(
      final FsModel model, final InputSocket<?> input)
      throws IOException
  {
    try {
      return super.newInputShop(model, input);
    }
    catch (IOException ex) {
      log.warning(TFileUtils.getDriverErrorMessage(model, ex));
      throw ex;
    }
  }
}
