package gg.dalvovik.hytale.libs.gson;

import java.lang.reflect.Type;

/// Interface representing an object that can create an instance of a specific type.
public interface InstanceCreator<T> {
  /// Creates a new instance of the specified type.
  ///
  /// @param type
  ///   The type of the object being created.
  /// @return an instance of the appropriate type.
  T createInstance(Type type);
}
