package com.apptimize;

/** The layout of ART's ArtMethod structure, which the native hook engine patches. The stand-in engine reads none of it. */
final class UnsafeOffsets {
    int artMethodSize;
    int accessFlagsOffset;
    int entryPointOffset;
    int declaringClassOffset;
    int methodIndexOffset;
}
