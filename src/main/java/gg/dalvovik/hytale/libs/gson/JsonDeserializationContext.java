package gg.dalvovik.hytale.libs.gson;

import java.lang.reflect.Type;

/// Context object passed to a [JsonDeserializer].
public interface JsonDeserializationContext {
  /// Deserializes `json` into an object of type `typeOfT`.
  ///
  /// @param json The object to deserialize.
  /// @param typeOfT The type of the desired object.
  /// @throws JsonParseException if `json` is not a valid representation for an object of type `typeOfT`.
  <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
