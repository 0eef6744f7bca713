package gg.dalvovik.hytale.libs.gson.internal;

import gg.dalvovik.hytale.libs.gson.stream.JsonReader;

import java.io.IOException;

/// An internal-only API that allows the internal package to do operations in the JsonReader.
public abstract class JsonReaderInternalAccess {
  /// The instance of `JsonReaderInternalAccess`.
  public static volatile JsonReaderInternalAccess INSTANCE;

  /// Turns the name the reader is positioned at into a value.
  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
