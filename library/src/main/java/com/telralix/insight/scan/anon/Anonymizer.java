package com.telralix.insight.scan.anon;

/**
 * Anonymizes scan content; the file scanners pass it on.
 */
public class Anonymizer
{
}
