package gg.dalvovik.hytale.libs.gson.internal.bind;

import gg.dalvovik.hytale.libs.gson.TypeAdapter;

/// A [TypeAdapter] which may delegate serialization to another adapter.
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
  /// Returns the delegated [TypeAdapter] used for serialization.
  public abstract TypeAdapter<T> getSerializationDelegate();
}
