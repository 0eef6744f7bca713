package gg.dalvovik.hytale.libs.gson.internal;

/// Constructs instances of a specific type.
public interface ObjectConstructor<T> {
  /**
   * Takes no arguments, so any type information must live in the implementation.
   */
  T construct();
}
