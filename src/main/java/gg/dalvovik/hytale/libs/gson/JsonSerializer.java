package gg.dalvovik.hytale.libs.gson;

import java.lang.reflect.Type;

/// Interface representing a custom serializer for Json elements.
/// You should implement this interface to specify a custom serialization for a type.
public interface JsonSerializer<T> {
	/// Called during serialization when a value of the specified type is encountered.
	///
	/// @param src  The object that needs to be converted to Json.
	/// @param typeOfSrc  The actual type of the source object.
	/// @param context  The context for serializing nested values.
	/// @return a JsonElement corresponding to the specified object.
	JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
