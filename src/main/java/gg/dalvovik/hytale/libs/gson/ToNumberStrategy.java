package gg.dalvovik.hytale.libs.gson;

import gg.dalvovik.hytale.libs.gson.stream.JsonReader;

import java.io.IOException;

/// Reads a JSON number from a [JsonReader] as a [Number].
public interface ToNumberStrategy {
  /**
   * Reads one JSON number from in; read failures surface as IOException.
   */
  Number readNumber(JsonReader in) throws IOException;
}
