package com.apptimize;

/** Opaque per-variant payload carried by a ConfigUpdate. */
final class VariantData {
}
