package gg.dalvovik.hytale.libs.gson;

/// An exclusion strategy allows the application to exclude certain fields and classes from the
/// serialization and deserialization processes of objects.
public interface ExclusionStrategy {
  /// Returns `true` if the given field should be excluded from the serialization and
  /// deserialization process.
  ///
  /// @param field Field attributes including annotations which are defined for a field.
  boolean shouldSkipField(FieldAttributes field);

  /// Returns `true` if Gson should skip the given class; `false` otherwise.
  ///
  /// @param clazz Class to check.
  boolean shouldSkipClass(Class<?> clazz);
}
