/*
 * Reads and writes JSON through one shared Jackson mapper set up once.
 */
package com.telralix.insight.json.store;

import java.io.IOException;

import zz.com.fasterxml.jackson.databind.DeserializationFeature;
import zz.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes and reads the JSON exchanged with the server.
 */
public final class JsonUtils
{
  /**
   * Ignoring unknown properties lets parse read JSON whose objects hold more fields than the
   * target class, instead of failing.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private JsonUtils() {
  }

  public static byte[] generate(final Object object) throws IOException {
    return MAPPER.writeValueAsBytes(object);
  }

  /**
   * Throws IOException when the bytes are not JSON that maps to the type.
   */
  public static <T> T parse(final byte[] json, final Class<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }
}
