/*
 * Maps a 1-based kind to a service name.
 */
package com.obsatro.audio.schema;

public final class ServiceNames {

  public static final String[] NAMES = {
      "Identification",
      "DisplaySourceService",
      "DisplaySinkService",
      "AudioSourceService",
      "AudioSinkService"
  };

  public static String getServiceName(int kind) {
    // Kind 1 gives "Identification"; 0 or anything above 5 throws.
    return NAMES[kind - 1];
  }
}
