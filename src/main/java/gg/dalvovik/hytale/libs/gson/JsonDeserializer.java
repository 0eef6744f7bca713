package gg.dalvovik.hytale.libs.gson;

import java.lang.reflect.Type;

/// Interface representing a custom deserializer for Json elements.
/// You should implement this interface to specify a custom deserialization for a type.
public interface JsonDeserializer<T> {
  /// Called during deserialization when a value of the specified type is encountered.
  ///
  /// @param json  The Json data being deserialized.
  /// @param typeOfT  The type of the Object to deserialize to.
  /// @param context  The context for deserializing nested values.
  /// @return a deserialized object of the specified type.
  /// @throws JsonParseException if json is not in the expected format of typeOfT.
  T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException;
}
