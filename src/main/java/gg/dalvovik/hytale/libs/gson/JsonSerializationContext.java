package gg.dalvovik.hytale.libs.gson;

import java.lang.reflect.Type;

/// Context object passed to a [JsonSerializer].
public interface JsonSerializationContext {
  /// Invokes default serialization on the specified object, using its runtime type.
  ///
  /// @param src the object that needs to be converted to Json.
  /// @return the converted Json data.
  JsonElement serialize(Object src);

  /// Invokes default serialization on the specified object.
  ///
  /// @param src the object that needs to be converted to Json.
  /// @param typeOfSrc the actual type of the specified object to be serialized.
  /// @return the converted Json data.
  JsonElement serialize(Object src, Type typeOfSrc);
}
