package com.telralix.insight.scan.file;

/**
 * Switches of the manifest scanning.
 */
public class Config
{
  public boolean bowerScanningEnabled;
}
