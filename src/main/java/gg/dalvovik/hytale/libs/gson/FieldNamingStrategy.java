package gg.dalvovik.hytale.libs.gson;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/// A mechanism for overriding the name that is used in JSON for a field.
public interface FieldNamingStrategy {
  /// Translates the field name into its JSON form.
  ///
  /// @param field the raw field that Gson is about to serialize
  String translateName(Field field);

  /// Returns alternative names for deserialization; none by default.
  ///
  /// @param f the raw field
  default List<String> alternateNames(Field f) {
      // Returning an empty list adds no names beyond the one translateName gives.
      return Collections.emptyList();
  }
}
