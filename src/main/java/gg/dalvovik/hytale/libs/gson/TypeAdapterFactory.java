package gg.dalvovik.hytale.libs.gson;

import gg.dalvovik.hytale.libs.gson.reflect.TypeToken;

/// Creates type adapters for set of related types.
public interface TypeAdapterFactory {
  /// Returns a type adapter for `type`, or `null` if this factory doesn't
  /// support `type`.
  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
