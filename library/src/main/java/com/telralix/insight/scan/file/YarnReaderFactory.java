package com.telralix.insight.scan.file;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.com.fasterxml.jackson.databind.JsonNode;
import zz.com.fasterxml.jackson.databind.ObjectMapper;
import zz.com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import zz.de.schlichtherle.truezip.file.TFile;
import zz.org.apache.commons.lang3.StringUtils;

/**
 * A Factory based Reader for Yarn files.
 */
class YarnReaderFactory
{
  private static final Logger log = LoggerFactory.getLogger(YarnReaderFactory.class);

  /**
   * This static factory is responsible for identifying which YarnVersion the provided yarnLockFile corresponds to, and
   * identifying the appropriate Reader class to process the file.
   *
   * @param yarnLockFile the file under analysis to find which reader to instantiate.
   * @return an instance of the appropriate Reader.
   */
  static NpmManifestFileReader getInstance(final TFile yarnLockFile) {
    List<String> lines = FileUtils.readLines(yarnLockFile);
    // Rejoined only for the header check and YAML parse; the v1 reader still gets the original
    // line list.
    String content = StringUtils.join(lines, '\n');
    JsonNode jsonNode = null;

    if (!content.contains("# yarn lockfile v1")) {
      // Not a v1 lockfile, so try to read it as YAML.
      try {
        jsonNode = new ObjectMapper(new YAMLFactory()).readTree(content);
      }
      catch (IOException e) {
        log.debug("Failed to process yarn.lock file as yaml.", e);
      }
    }

    // Null here means the v1 header was found or YAML parsing failed, so any non-YAML file falls
    // back to the v1 reader.
    if (jsonNode == null) {
      return new YarnLockFileReaderV1(lines);
    }

    return new YarnLockFileReaderV2(jsonNode);
  }
}
