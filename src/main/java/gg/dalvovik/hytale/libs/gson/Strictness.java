package gg.dalvovik.hytale.libs.gson;

/// Strictness settings which lower or increase what JSON input is accepted.
public enum Strictness {

  /// Lenient strictness.
  LENIENT,

  /// Legacy strict strictness.
  LEGACY_STRICT,

  /// Strict strictness.
  STRICT,
}
