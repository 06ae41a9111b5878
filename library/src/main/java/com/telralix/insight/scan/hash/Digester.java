package com.telralix.insight.scan.hash;

/**
 * The hashing entry of a scan. The file scanner and the manifest processors only hand it on.
 */
public class Digester
{
}
