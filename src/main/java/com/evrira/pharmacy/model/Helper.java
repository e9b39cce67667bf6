package com.evrira.pharmacy.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers for the network code.
 */
public class Helper {

  /**
   * Reads to the end of the stream in 8 KB chunks; the stream is left open for the caller.
   */
  public static byte[] toByteArray(InputStream stream) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;
    while ((count = stream.read(buffer)) != -1)
      out.write(buffer, 0, count);
    return out.toByteArray();
  }

  /**
   * Reads the stream as UTF-8 text; a read error gives an empty string.
   */
  public static String streamToString(InputStream stream) {
    try {
      // UTF-8 is always supported, so in practice only read errors reach the catch.
      return new String(toByteArray(stream), "UTF-8");
    } catch (IOException e) {
      return "";
    }
  }
}
